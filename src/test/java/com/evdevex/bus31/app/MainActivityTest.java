/*
 * Checks the main screen on the sample network. It verifies the three tab titles in order, page 0
 * on opening, and routes three to a row with trams and subways before buses. It also checks that
 * the legal notices menu item starts LegalNoticeActivity.
 */
package com.evdevex.bus31.app;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.widget.ListView;

import com.evdevex.bus31.Fixtures;
import com.evdevex.bus31.R;
import com.evdevex.bus31.stubs.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void opensOnAllRoutesWithTramsAndSubwaysThenBusesThreeToARow() throws Exception {
        Fixtures.loadDatabase();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        ViewPager pager = activity.findViewById(R.id.pager);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < pager.getAdapter().getCount(); i++) {
            titles.add(pager.getAdapter().getPageTitle(i).toString());
        }
        assertEquals(Arrays.asList("All routes", "Around me", "Favorites"), titles);
        assertEquals(0, pager.getCurrentItem());

        ListView list = Fixtures.shownRoutes(activity);
        // Seven routes at three per row give three rows, the last padded with two nulls.
        assertEquals("[[T1, A, B], [2, 10, 14], [38, null, null]]", Fixtures.rows(list.getAdapter()));
        // Each route adds two visible texts to the row's list: the upper-case label first, then
        // the short name.
        assertEquals(Arrays.asList("ROUTE T1", "T1", "ROUTE A", "A", "ROUTE B", "B", "ROUTE 2", "2", "ROUTE 10", "10",
                "ROUTE 14", "14", "ROUTE 38", "38"), Host.visibleTexts(list));

        // Calls the handler directly with an item carrying the id, with no menu shown.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.menu_legal_notices));

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(LegalNoticeActivity.class.getName(), intent.getComponent().getClassName());
    }
}
