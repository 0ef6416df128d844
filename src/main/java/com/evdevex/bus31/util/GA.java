/*
 * Lazily builds one analytics Tracker from the global_tracker XML configuration and returns that
 * same instance on every later call. The method is synchronized so that concurrent first calls
 * cannot create two.
 */
package com.evdevex.bus31.util;

import android.content.Context;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.evdevex.bus31.R;

public class GA {

    private static Tracker mTracker;

    synchronized public static Tracker getTracker(Context context) {
        if (mTracker == null) {
            mTracker = GoogleAnalytics.getInstance(context).newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }
}
