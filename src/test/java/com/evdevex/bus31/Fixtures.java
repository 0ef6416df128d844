package com.evdevex.bus31;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevex.bus31.app.StopsActivity;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.RouteDAO;
import com.evdevex.bus31.stubs.Host;
import com.evdevex.bus31.stubs.SampleDatabase;
import com.evdevex.bus31.stubs.TisseoServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

/**
 * What the tests share: the sample network, the live-departure API stand-in and the stops screen.
 */
public class Fixtures {
    private static final TimeZone ZONE = TimeZone.getDefault();
    private static TisseoServer tisseoServer;

    /**
     * Loads the sample network as the app's database.
     */
    public static Context loadDatabase() throws IOException {
        Context app = RuntimeEnvironment.getApplication();
        SampleDatabase.write(new File(DBHelper.getInstance(app).cleanDatabase()));
        return app;
    }

    /**
     * The live-departure API stand-in, with the app's setting pointed at it.
     */
    public static synchronized TisseoServer tisseoServer() throws IOException {
        if (tisseoServer == null) {
            tisseoServer = new TisseoServer();
        }
        System.setProperty(TisseoServer.PROPERTY, tisseoServer.url());
        tisseoServer.requestedLines.clear();
        return tisseoServer;
    }

    /**
     * The first route list of the main screen, once it shows routes.
     */
    public static ListView shownRoutes(Activity main) {
        return Host.await(() -> {
            ListView list = main.findViewById(android.R.id.list);
            return list.getChildCount() > 0 ? list : null;
        });
    }

    public static Route route(String shortName) {
        return new RouteDAO(DBHelper.getInstance(RuntimeEnvironment.getApplication())).loadByName(shortName);
    }

    /**
     * Opens the stops screen of a route as RouteAdapter does, and waits for its stops.
     */
    public static ActivityController<StopsActivity> openStops(Route route) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopsActivity.class)
                .putExtra(StopsActivity.EXTRA_ROUTE, route.toJSON().toString());
        ActivityController<StopsActivity> controller = Robolectric.buildActivity(StopsActivity.class, intent).setup();
        Host.await(() -> stopsList(controller.get()).getChildCount() > 0);
        return controller;
    }

    public static ListView stopsList(Activity activity) {
        return activity.findViewById(android.R.id.list);
    }

    /**
     * Taps a stop of the list and waits until its tracker has left the loading state.
     */
    public static View tapStop(Activity activity, int position) {
        View row = stopsList(activity).getChildAt(position);
        row.performClick();
        Host.await(() -> row.findViewById(R.id.tracker_progressbar).getVisibility() != View.VISIBLE);
        return row;
    }

    /**
     * The short names of a route list's routes, row by row.
     */
    public static String rows(ListAdapter adapter) {
        List<List<String>> rows = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            List<String> row = new ArrayList<>();
            for (Route route : (Route[]) adapter.getItem(i)) {
                row.add(route != null ? route.shortName : null);
            }
            rows.add(row);
        }
        return rows.toString();
    }

    /**
     * The list fragment of a class that an activity holds.
     */
    public static ListFragment listFragment(FragmentActivity activity, Class<? extends ListFragment> fragmentClass) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment)) {
                return (ListFragment) fragment;
            }
        }
        return null;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Sets the default time zone so that the local time is now about half past the given hour.
     */
    public static void atLocalHour(int hour) {
        ZonedDateTime utc = Instant.now().atZone(ZoneOffset.UTC);
        int minutes = Math.floorMod(hour * 60 + 30 - (utc.getHour() * 60 + utc.getMinute()) + 720, 1440) - 720;
        TimeZone.setDefault(new SimpleTimeZone(minutes * 60000, "Local"));
    }

    public static void restoreTimeZone() {
        TimeZone.setDefault(ZONE);
    }
}
