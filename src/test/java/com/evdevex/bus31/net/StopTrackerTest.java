package com.evdevex.bus31.net;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.view.View;

import com.evdevex.bus31.Fixtures;
import com.evdevex.bus31.R;
import com.evdevex.bus31.app.StopsActivity;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.stubs.TisseoServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The states of a stop's tracker, as its row shows them, and the rules they rest on.
 */
@RunWith(RobolectricTestRunner.class)
public class StopTrackerTest {
    private TisseoServer server;

    @Before
    public void setUp() throws Exception {
        Fixtures.loadDatabase();
        server = Fixtures.tisseoServer();
    }

    @After
    public void tearDown() {
        Fixtures.restoreTimeZone();
    }

    @Test
    public void noDataWhenTheFetchFailsAndNoDepartureOnAnEmptyList() throws Exception {
        // Port 0 gets a free port that is closed again at once, so the URL points where nothing
        // listens and the fetch fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty(TisseoServer.PROPERTY, "http://127.0.0.1:" + socket.getLocalPort() + "/v1/");
        }
        View row = Fixtures.tapStop(Fixtures.openStops(Fixtures.route("2")).get(), 0);
        assertEquals("No data", Fixtures.text(row, R.id.tracker_alert1));
        assertEquals(View.VISIBLE, row.findViewById(R.id.tracker_alert3).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tracker_time1).getVisibility());

        // Fixtures.tisseoServer() is called again so the next fetch gets an answer; the empty list
        // it returns for line "0" shows "No departure" rather than "No data".
        Fixtures.tisseoServer();
        Route unknownLine = Fixtures.route("2");
        unknownLine.lineId = "0";
        row = Fixtures.tapStop(Fixtures.openStops(unknownLine).get(), 0);
        assertEquals("No departure", Fixtures.text(row, R.id.tracker_alert1));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.tracker_alert3).getVisibility());
    }

    @Test
    public void subwayShowsItsScheduledFrequencyOrTheDefault() throws Exception {
        // At noon the fixture schedule gives the subway a 4 min frequency.
        Fixtures.atLocalHour(12);
        View row = Fixtures.tapStop(Fixtures.openStops(Fixtures.route("A")).get(), 0);
        assertEquals("Every 4 min", Fixtures.text(row, R.id.tracker_alert1));
        assertEquals("Theoretical frequency", Fixtures.text(row, R.id.tracker_alert2));

        String path = RuntimeEnvironment.getApplication().getDatabasePath("bus31.db").getPath();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE)) {
            // With every Schedule row gone, the tracker falls back to its default of 5 min.
            db.delete("Schedule", null, null);
        }
        row = Fixtures.tapStop(Fixtures.openStops(Fixtures.route("A")).get(), 0);
        assertEquals("Every 5 min", Fixtures.text(row, R.id.tracker_alert1));
        // Neither tap asked the server for line A: a subway's frequency comes from the database
        // alone.
        assertEquals(Arrays.asList(), server.requestedLines);
    }

    @Test
    public void aRequestAfterARemovalKeepsASingleUpdateLoop() throws Exception {
        Fixtures.atLocalHour(12);
        StopsActivity stops = Fixtures.openStops(Fixtures.route("A")).get();
        Fixtures.tapStop(stops, 0);
        Stop stop = (Stop) Fixtures.stopsList(stops).getAdapter().getItem(0);
        int[] updates = {0};

        // As the list does when it stops and starts again, before the queued update runs.
        stop.removeUpdates();
        stop.requestUpdates((updated, departures) -> updates[0]++);
        // Nine seconds cover the ticks at 0, 2, 4, 6 and 8 s; a second loop left queued after
        // removeUpdates would push the count above 5.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));

        // One update at once, then one every 2 s.
        assertEquals(5, updates[0]);
    }

    @Test
    public void aRouteWithANightLineAsksForTheLineOfTheHour() throws Exception {
        Route route = Fixtures.route("14");
        route.lineIdNight = Fixtures.route("14s").lineId;

        Fixtures.atLocalHour(12);
        Fixtures.tapStop(Fixtures.openStops(route).get(), 0);
        assertEquals(Arrays.asList("11014"), server.requestedLines);

        server.requestedLines.clear();
        Fixtures.atLocalHour(23);
        Fixtures.tapStop(Fixtures.openStops(route).get(), 0);
        assertEquals(Arrays.asList("11114"), server.requestedLines);

        // Between day and night, a day line with fewer than three departures left is followed by
        // the night line.
        server.requestedLines.clear();
        Fixtures.atLocalHour(20);
        // Line "0" has no departures on the server, so the day line has fewer than three and the
        // night line is requested after it.
        route.lineId = "0";
        View row = Fixtures.tapStop(Fixtures.openStops(route).get(), 0);
        assertEquals(Arrays.asList("0", "11114"), server.requestedLines);
        // The third time slot is filled, here from the night line's departures.
        assertEquals(View.VISIBLE, row.findViewById(R.id.tracker_time3).getVisibility());
    }
}
