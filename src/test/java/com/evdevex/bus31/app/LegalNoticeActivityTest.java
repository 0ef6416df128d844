/*
 * Checks that each of the three link views of the legal notice screen starts an ACTION_VIEW intent
 * for its own page, and that the close view finishes the activity.
 */
package com.evdevex.bus31.app;

import android.content.Intent;

import com.evdevex.bus31.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LegalNoticeActivityTest {

    @Test
    public void linksOpenTheirPagesAndCloseGoesBack() {
        LegalNoticeActivity activity = Robolectric.buildActivity(LegalNoticeActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(activity);

        // links and urls pair up by index, so both arrays must keep the same length and order.
        int[] links = {R.id.legal_website, R.id.legal_tisseo, R.id.legal_odbl};
        String[] urls = {"http://bus31.example/", "http://www.tisseo.fr", "http://opendatacommons.org/licenses/odbl/"};
        for (int i = 0; i < links.length; i++) {
            activity.findViewById(links[i]).performClick();
            // getNextStartedActivity removes the intent it returns, so each click is checked
            // against its own intent and not a previous one.
            Intent intent = shadow.getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(urls[i], intent.getDataString());
        }

        activity.findViewById(R.id.legal_close).performClick();
        assertTrue(activity.isFinishing());
    }
}
