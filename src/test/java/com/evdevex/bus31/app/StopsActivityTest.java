/*
 * Checks the stops screen. It is opened from a route tap on the main screen, and a stop tap shows
 * next departures from the test departures server. Swapping directions, the favorite toggle with
 * its title, icon and toasts, the timetable item, the up button and state kept across recreation
 * are also checked.
 */
package com.evdevex.bus31.app;

import android.content.Context;
import android.content.Intent;
import android.text.format.DateUtils;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import com.evdevex.bus31.Fixtures;
import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.stubs.Host;
import com.evdevex.bus31.stubs.TisseoServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StopsActivityTest {

    @Test
    public void aRouteTapOpensItsStopsAndAStopTapShowsItsNextDepartures() throws Exception {
        Context app = Fixtures.loadDatabase();
        TisseoServer server = Fixtures.tisseoServer();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView routes = Fixtures.shownRoutes(main);

        // The first row starts with T1, so tapping its left part opens T1's stops.
        routes.getChildAt(0).findViewById(R.id.route_item_left).performClick();
        Intent intent = Host.await(() -> {
            Intent started = shadowOf(main).getNextStartedActivity();
            // Intents without a component are passed over until the explicit one for the stops
            // screen arrives.
            return started != null && started.getComponent() != null ? started : null;
        });
        // Robolectric does not launch the started activity, so the test builds it from the
        // captured intent.
        StopsActivity stops = Robolectric.buildActivity(StopsActivity.class, intent).setup().get();
        Host.await(() -> Fixtures.stopsList(stops).getChildCount() > 0);
        assertEquals("Route T1", ((Toolbar) stops.findViewById(R.id.toolbar)).getTitle());
        assertEquals("Aéroconstellation", Fixtures.text(stops.getWindow().getDecorView(), R.id.from));
        assertEquals("Palais de Justice", Fixtures.text(stops.getWindow().getDecorView(), R.id.to));

        // tapStop waits until the stop's progress bar is gone, meaning the departures request has
        // ended.
        View row = Fixtures.tapStop(stops, 0);
        Stop stop = (Stop) Fixtures.stopsList(stops).getAdapter().getItem(0);
        // The expected departures are computed at the tracker's own request time, in CET, so the
        // app and the server's expectation use the same instant.
        ZonedDateTime requestTime = Instant.ofEpochMilli(stop.tracker.mNextDepartures.get(0).requestTime).atZone(ZoneId.of("CET"));
        List<ZonedDateTime> expected = server.nextDepartures("11001", "4001", requestTime);
        int[] times = {R.id.tracker_time1, R.id.tracker_time2, R.id.tracker_time3};
        for (int i = 0; i < times.length; i++) {
            // Each of the three time views ends with its departure as a 24-hour time in
            // parentheses.
            String time = DateUtils.formatDateTime(app, expected.get(i).toInstant().toEpochMilli(), DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME);
            assertTrue(Fixtures.text(row, times[i]).endsWith("(" + time + ")"));
        }
        assertEquals(View.VISIBLE, row.findViewById(R.id.tracker_next_departure).getVisibility());
        // Exactly one request was made, for the one line; Fixtures.tisseoServer cleared the list
        // before the test.
        assertEquals(Arrays.asList("11001"), server.requestedLines);
    }

    @Test
    public void swapFavoriteTimetableAndUp() throws Exception {
        Fixtures.loadDatabase();
        // openStops passes the route as JSON in EXTRA_ROUTE, the same way a route tap does.
        StopsActivity stops = Fixtures.openStops(Fixtures.route("2")).get();
        View screen = stops.getWindow().getDecorView();
        assertEquals("Cours Dillon > Bonnefoy", Fixtures.text(screen, R.id.from) + " > " + Fixtures.text(screen, R.id.to));

        // Swapping reverses the trip, so the former terminus becomes the first stop in the list.
        stops.findViewById(R.id.swap_trips_btn).performClick();
        assertEquals("Bonnefoy > Cours Dillon", Fixtures.text(screen, R.id.from) + " > " + Fixtures.text(screen, R.id.to));
        assertEquals("Bonnefoy", ((Stop) Fixtures.stopsList(stops).getAdapter().getItem(0)).name);
        // A second swap brings back the first direction.
        stops.findViewById(R.id.swap_trips_btn).performClick();
        assertEquals("Cours Dillon", Fixtures.text(screen, R.id.from));

        Menu menu = ((Toolbar) stops.findViewById(R.id.toolbar)).getMenu();
        // performIdentifierAction runs the item's action as a tap on it would.
        menu.performIdentifierAction(R.id.menu_favorite, 0);
        assertTrue(Prefs.isFavorite("2", stops));
        assertEquals("Remove from favorites", menu.findItem(R.id.menu_favorite).getTitle());
        // The icon is identified by the drawable resource it was created from.
        assertEquals(R.drawable.ic_menu_favorite_selected, shadowOf(menu.findItem(R.id.menu_favorite).getIcon()).getCreatedFromResId());
        assertEquals("Route 2 added to favorites", ShadowToast.getTextOfLatestToast());
        menu.performIdentifierAction(R.id.menu_favorite, 0);
        assertFalse(Prefs.isFavorite("2", stops));
        assertEquals("Add to favorites", menu.findItem(R.id.menu_favorite).getTitle());
        assertEquals("Route 2 removed from favorites", ShadowToast.getTextOfLatestToast());

        // The timetable item starts a view intent for the route's timetable document.
        menu.performIdentifierAction(R.id.menu_schedule, 0);
        Intent timetable = shadowOf(stops).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, timetable.getAction());
        assertEquals("http://www.tisseo.fr/sites/default/files/Tisseo_ligne_02web.pdf", timetable.getDataString());

        // The up button finishes the activity.
        stops.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(stops.isFinishing());
    }

    @Test
    @Config(qualifiers = "w320dp-h400dp")
    public void aRestoredListKeepsItsSelectedStopsAndScroll() throws Exception {
        // The w320dp-h400dp qualifiers give a short screen, so the list is taller than it and
        // setSelection(1) can scroll it.
        Fixtures.loadDatabase();
        ActivityController<StopsActivity> controller = Fixtures.openStops(Fixtures.route("A"));
        // Selects the stop at position 2, so after recreation exactly that stop should be
        // selected.
        Fixtures.tapStop(controller.get(), 2);
        Fixtures.stopsList(controller.get()).setSelection(1);
        // The scroll takes effect on a later layout, so the test waits until position 1 is first
        // visible.
        Host.await(() -> Fixtures.stopsList(controller.get()).getFirstVisiblePosition() == 1);

        // recreate destroys the activity and builds a new one from its saved state, as a
        // configuration change does.
        controller.recreate();
        // The new list fills in asynchronously, so the test waits for a list that has rows.
        ListView list = Host.await(() -> {
            ListView restored = Fixtures.stopsList(controller.get());
            return restored != null && restored.getChildCount() > 0 ? restored : null;
        });

        assertTrue(((Stop) list.getAdapter().getItem(2)).selected);
        // The neighbouring stop checks that only the tapped stop came back selected.
        assertFalse(((Stop) list.getAdapter().getItem(3)).selected);
        assertEquals(1, list.getFirstVisiblePosition());
    }
}
