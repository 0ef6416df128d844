/*
 * Stand-in for Google Play services' analytics tracker (stubs/, see README): a hit is written to
 * the log.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {
    private static final String TAG = "Analytics";

    public void send(Map<String, String> hit) {
        Log.i(TAG, String.valueOf(hit));
    }
}
