/*
 * Checks the map view of the stops screen. The switch item swaps the fragment tagged
 * "stops_fragment" between StopsListFragment and StopsMapFragment. The trip is drawn as a polyline
 * with a marker per stop, and a marker tap loads its next departure from the test server. A map
 * tap clears the selection, and a switch made while the trips are still loading still draws them.
 * One test changes the default time zone, so tearDown restores it after each test.
 */
package com.evdevex.bus31.app;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.text.format.DateUtils;
import android.widget.ListAdapter;
import android.support.v7.widget.Toolbar;

import com.evdevex.bus31.Fixtures;
import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.stubs.Host;
import com.evdevex.bus31.stubs.TisseoServer;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StopsMapFragmentTest {
    private TisseoServer server;

    @Before
    public void setUp() throws Exception {
        Fixtures.loadDatabase();
        // Points the app at the departures server and clears the lines it logged in earlier tests.
        server = Fixtures.tisseoServer();
    }

    @After
    public void tearDown() {
        // atLocalHour changes the JVM-wide default zone, which would shift times in later tests if
        // left in place.
        Fixtures.restoreTimeZone();
    }

    @Test
    public void theSwitchShowsTheTripOnTheMapAndAMarkerTapItsNextDeparture() {
        StopsActivity stops = Fixtures.openStops(Fixtures.route("T1")).get();
        GoogleMap map = switchToMap(stops);

        // T1's trip gives one polyline with four points.
        assertEquals(1, map.getPolylines().size());
        assertEquals(4, map.getPolylines().get(0).getPoints().size());
        assertEquals(0xFF1E88E5, map.getPolylines().get(0).getColor());
        // Bounds are set, so the camera was fitted to the trip's shape.
        assertNotNull(map.getCamera().bounds);
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers()) {
            titles.add(marker.getTitle());
        }
        // One marker per stop, in trip order.
        assertEquals("[Aéroconstellation, Purpan, Arènes, Palais de Justice]", titles.toString());

        // The expected first departure at Purpan is computed from the current time in CET, before
        // the tap triggers the request.
        long next = server.nextDepartures("11001", "4002", ZonedDateTime.now(ZoneId.of("CET"))).get(0).toInstant().toEpochMilli();
        Marker selected = tapMarker(map, "Purpan");
        assertTrue(selected.getSnippet().endsWith("(" + DateUtils.formatDateTime(stops, next, DateUtils.FORMAT_SHOW_TIME) + ")"));
        assertEquals("[11001]", server.requestedLines.toString());
        for (Marker marker : map.getMarkers()) {
            // The selected marker keeps full opacity while every other marker is dimmed to 0.3.
            assertEquals(marker == selected ? 1.0f : 0.3f, marker.getAlpha(), 0);
        }

        ((Toolbar) stops.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_switch_view, 0);
        // Switching back puts the list fragment under the same tag, again with all four stops.
        assertTrue(stops.getSupportFragmentManager().findFragmentByTag("stops_fragment") instanceof StopsListFragment);
        assertEquals(4, Fixtures.stopsList(stops).getAdapter().getCount());

        // Reopening the map after a marker tap shows the trip again, with no stop selected.
        map = switchToMap(stops);
        // The second switch must keep the activity open and show the full trip again.
        assertFalse(stops.isFinishing());
        assertEquals(4, map.getMarkers().size());
        for (Marker marker : map.getMarkers()) {
            assertTrue(marker.isVisible());
            assertFalse(marker.isInfoWindowShown());
            assertEquals(1.0f, marker.getAlpha(), 0);
        }
    }

    @Test
    public void aSwitchBeforeTheTripShowsDrawsItOnceLoaded() throws Exception {
        List<Runnable> loads = new ArrayList<>();
        // AsyncTask work is queued into loads instead of running, so the trip load can be run
        // later by hand.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopsActivity.class)
                .putExtra(StopsActivity.EXTRA_ROUTE, Fixtures.route("T1").toJSON().toString());
        StopsActivity stops = Robolectric.buildActivity(StopsActivity.class, intent).setup().get();
        // Restores the normal executor so tasks started later run again.
        ShadowPausedAsyncTask.reset();
        // The trips are read, and not yet shown, when the map is chosen.
        Thread load = new Thread(loads.get(0));
        load.start();
        // join ensures the background read has finished before the switch, while its delivery to
        // the main thread is still pending.
        load.join();

        // Once the pending result is delivered, the map shows all four markers and the header
        // shows the first stop.
        assertEquals(4, switchToMap(stops).getMarkers().size());
        assertEquals("Aéroconstellation", Fixtures.text(stops.getWindow().getDecorView(), R.id.from));
    }

    @Test
    public void aTripWithoutShapesHasMarkersOnly() {
        // Route 38's trip has no shapes.
        GoogleMap map = switchToMap(Fixtures.openStops(Fixtures.route("38")).get());

        assertEquals(3, map.getMarkers().size());
        assertTrue(map.getPolylines().isEmpty());
        // Without a shape there are no bounds to fit, so the camera is given a target instead.
        assertNull(map.getCamera().bounds);
        assertEquals(43.603516, map.getCamera().target.latitude, 0);
    }

    @Test
    public void aMarkerTapMovesTheSelectionAndAMapTapClearsIt() {
        StopsActivity stops = Fixtures.openStops(Fixtures.route("2")).get();
        GoogleMap map = switchToMap(stops);
        tapMarker(map, "Esquirol");
        // A second tap moves the selection from Esquirol to Jean Jaurès.
        Marker selected = tapMarker(map, "Jean Jaurès");

        // A tap on the map away from the markers clears the selection.
        map.click(new LatLng(43.6, 1.44));

        // The marker that carried the selection is gone from the map's markers after the clear.
        assertFalse(map.getMarkers().contains(selected));
        for (Marker marker : map.getMarkers()) {
            assertTrue(marker.isVisible());
            assertEquals(1.0f, marker.getAlpha(), 0);
        }
        // Back in the list, no stop is selected.
        ((Toolbar) stops.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_switch_view, 0);
        ListAdapter list = Fixtures.stopsList(stops).getAdapter();
        for (int i = 0; i < list.getCount(); i++) {
            assertFalse(((Stop) list.getItem(i)).selected);
        }
    }

    @Test
    public void theSubwayShowsItsFrequency() {
        // The subway's frequency depends on the hour, so the test pins local time to about half
        // past noon.
        Fixtures.atLocalHour(12);
        GoogleMap map = switchToMap(Fixtures.openStops(Fixtures.route("A")).get());

        assertEquals("Every 4 min", tapMarker(map, "Capitole").getSnippet());
    }

    /**
     * Taps the switch item and waits for the map to show the trip's markers.
     */
    private static GoogleMap switchToMap(StopsActivity stops) {
        ((Toolbar) stops.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.menu_switch_view, 0);
        Fragment mapFragment = stops.getSupportFragmentManager().findFragmentByTag("stops_fragment");
        assertTrue(mapFragment instanceof StopsMapFragment);
        // The one-element array lets the callback lambda hand the map back.
        GoogleMap[] map = new GoogleMap[1];
        ((SupportMapFragment) mapFragment.getChildFragmentManager().findFragmentById(R.id.map)).getMapAsync(m -> map[0] = m);
        // Waits until the map is ready and the trip's markers are on it.
        return Host.await(() -> map[0] != null && !map[0].getMarkers().isEmpty() ? map[0] : null);
    }

    /**
     * Taps the marker of a stop and waits until the selected marker's info window shows more than
     * the loading text. Returns the selected marker.
     */
    private static Marker tapMarker(GoogleMap map, String stopName) {
        for (Marker marker : map.getMarkers()) {
            if (marker.getTitle().equals(stopName)) {
                map.clickMarker(marker);
                // The tapped marker is hidden at once; the info window shows on another marker
                // with the same title, which the wait below looks for.
                assertFalse(marker.isVisible());
                break;
            }
        }
        return Host.await(() -> {
            for (Marker marker : map.getMarkers()) {
                // The snippet reads "Loading…" until the departure request ends.
                if (marker.isInfoWindowShown() && marker.getTitle().equals(stopName) && !marker.getSnippet().equals("Loading…")) {
                    return marker;
                }
            }
            return null;
        });
    }
}
