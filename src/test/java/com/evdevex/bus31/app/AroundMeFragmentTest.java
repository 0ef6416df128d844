/*
 * Checks the around-me tab of the main screen against the sample network. A location is injected
 * as the last known GPS fix, and the location permission is either granted up front or after the
 * fragment's request. Each test builds MainActivity and moves the pager to page 1 through
 * showAroundMe. That helper waits until the fragment shows routes or a toast, so an empty result
 * can be told apart from one still loading.
 */
package com.evdevex.bus31.app;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.view.ViewPager;

import com.evdevex.bus31.Fixtures;
import com.evdevex.bus31.R;
import com.evdevex.bus31.stubs.Host;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AroundMeFragmentTest {
    /** Metres in a degree of latitude, on the app's Earth. */
    private static final double METRES_PER_DEGREE = 6371000 * Math.PI / 180;

    private Application app;

    @Before
    public void setUp() throws Exception {
        // Every test starts from a freshly written copy of the sample network.
        Fixtures.loadDatabase();
        app = RuntimeEnvironment.getApplication();
    }

    @Test
    public void listsTheRoutesWithAStopNearby() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The fix is set before the activity is built, so it is already there when the fragment
        // reads the last known location.
        locateAt(43.5933, 1.4183);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // Rows hold three routes padded with null, so this means exactly T1 and A.
        assertEquals("[[T1, A, null]]", showAroundMe(main));
    }

    @Test
    public void withoutLocationAsksToWait() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // With the permission granted but no fix, the list stays empty and a waiting toast is
        // raised instead.
        assertEquals("[]", showAroundMe(main));
        assertEquals(main.getString(R.string.waiting_for_location), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aPermissionGrantedAfterTheRequestFiltersTheRoutes() {
        locateAt(43.5933, 1.4183);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Without the permission the tab stays empty while the fragment asks for it through the
        // activity.
        assertEquals("[]", showAroundMe(main));

        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The result goes through MainActivity.onRequestPermissionsResult, which relays it to the
        // fragments, as on a device.
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});

        // The filtering after the grant is asynchronous, so the test waits until the list is no
        // longer empty.
        assertEquals("[[T1, A, null]]", Host.await(() -> {
            String rows = Fixtures.rows(Fixtures.listFragment(main, AroundMeFragment.class).getListAdapter());
            return rows.equals("[]") ? null : rows;
        }));
    }

    @Test
    public void aStopCountsUpTo300Metres() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Pouvourville, a stop of the bus 38 and no other route's within a kilometre.
        locateAt(43.5555 + 299 / METRES_PER_DEGREE, 1.4500);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Dividing metres by METRES_PER_DEGREE, about 111195, gives degrees of latitude: 299 m is
        // about 0.002689°, just inside the 300 m limit.
        assertEquals("[[38, null, null]]", showAroundMe(main));

        // 302 m is just past the limit, so the two fixes bracket it.
        locateAt(43.5555 + 302 / METRES_PER_DEGREE, 1.4500);
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(0);
        // The pager was moved to page 0 just before, so showAroundMe's move to page 1 shows the
        // tab again and it filters with the new fix.
        assertEquals("[]", showAroundMe(main));
        assertEquals(main.getString(R.string.no_route_around_me), ShadowToast.getTextOfLatestToast());
    }

    private void locateAt(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        // The shadow LocationManager returns this fix from getLastKnownLocation for the GPS
        // provider.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    /**
     * Shows the around-me tab and waits for the routes that it filtered once it shows.
     */
    private static String showAroundMe(MainActivity main) {
        // Clears earlier toasts, so the wait below only reacts to a toast raised by this showing.
        ShadowToast.reset();
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(1);
        return Host.await(() -> {
            String rows = Fixtures.rows(Fixtures.listFragment(main, AroundMeFragment.class).getListAdapter());
            // The wait stops on either a toast, meaning an empty outcome, or a non-empty list; an
            // empty list with no toast counts as still loading.
            return ShadowToast.getLatestToast() != null || !rows.equals("[]") ? rows : null;
        });
    }
}
