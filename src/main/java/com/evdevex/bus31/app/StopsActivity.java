/*
 * Shows the stops of one route, passed as a JSON string in the EXTRA_ROUTE extra, as either a list
 * fragment or a map fragment in stops_container under one tag. onCreate parses the route, colors
 * the bars with its color, adds the list fragment on first creation and starts LoadTripsTask,
 * which fills the route's trips and stops from the database and attaches a StopTracker to each
 * stop. Afterwards selectTrip shows the first and last stop names and passes the trip to the
 * current fragment. The trip index and the view survive recreation through the saved state.
 */
package com.evdevex.bus31.app;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.data.Trip;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.StopDAO;
import com.evdevex.bus31.database.TripDAO;
import com.evdevex.bus31.net.StopTracker;
import com.evdevex.bus31.util.Constants;
import com.evdevex.bus31.util.GA;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class StopsActivity extends AppCompatActivity implements View.OnClickListener
{
    /*------------------------------------------------------------------------*
     * CONSTANTS
     *------------------------------------------------------------------------*/

    public static final String EXTRA_ROUTE = "route";

    private static final String BUNDLE_TRIP = "selected_trip";
    private static final String BUNDLE_VIEW = "selected_view";
    /**
     * Both fragments use this tag, so selectTrip always finds whichever one was last added or put
     * into the container.
     */
    private static final String FRAGMENT_TAG = "stops_fragment";

    /**
     * The values are consecutive, so (mSelectedView + 1) % 2 alternates between the two views.
     */
    private static final int VIEW_LIST = 0;
    private static final int VIEW_MAP = 1;

    /*------------------------------------------------------------------------*
     * ATTRIBUTES
     *------------------------------------------------------------------------*/

    private Fragment mListFragment;
    /**
     * Each fragment is created on first use and then kept, so switching back reuses the same
     * instance.
     */
    private Fragment mMapFragment;

    /**
     * Kept from onCreateOptionsMenu so the favorite item can be updated after a toggle.
     */
    private Menu mMenu;

    private Route mRoute;
    /**
     * An index into mRoute.trips; -1 means no trip has been chosen yet.
     */
    private int mSelectedTrip;
    private int mSelectedView;

    private TextView mFromTextView;
    private TextView mToTextView;

    /**
     * Set by LoadTripsTask.onPreExecute, so that onDestroy and configuration changes can cancel
     * the running load.
     */
    private AsyncTask mTask;

    private Fragment getListFragment()
    {
        if (mListFragment == null)
        {
            mListFragment = new StopsListFragment();
        }

        return mListFragment;
    }

    private Fragment getMapFragment()
    {
        if (mMapFragment == null)
        {
            mMapFragment = new StopsMapFragment();
        }

        return mMapFragment;
    }

    /*------------------------------------------------------------------------*
     * LIFECYCLE
     *------------------------------------------------------------------------*/

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu.
        getMenuInflater().inflate(R.menu.stops, menu);

        mMenu = menu;

        // Update the favorites icon.
        if (Prefs.isFavorite(mRoute.shortName, this))
        {
            // Only the selected state is set here; otherwise the item keeps what the menu resource
            // defines.
            MenuItem favoriteItem = menu.findItem(R.id.menu_favorite);

            favoriteItem.setIcon(R.drawable.ic_menu_favorite_selected);
            favoriteItem.setTitle(R.string.menu_favorite_remove);
        }

        // Update the switch view menu item.
        MenuItem switchViewMenuItem = mMenu.findItem(R.id.menu_switch_view);

        // After recreation mSelectedView comes from the saved state, so the item always offers the
        // view that is not being shown.
        switch (mSelectedView)
        {
            case VIEW_LIST:
                switchViewMenuItem.setIcon(R.drawable.ic_menu_map);
                switchViewMenuItem.setTitle(R.string.menu_map);
                break;
            case VIEW_MAP:
                switchViewMenuItem.setIcon(R.drawable.ic_menu_stops);
                switchViewMenuItem.setTitle(R.string.menu_stops);
                break;
        }

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean ret = true;

        switch (item.getItemId())
        {
            case android.R.id.home:
                // Go back to the previous screen.
                onBackPressed();
                break;
            case R.id.menu_favorite:
                // When toggleFavorite returns true, the new state is read back with isFavorite to
                // choose the icon, title and toast; false shows the generic error toast.
                if (Prefs.toggleFavorite(mRoute.shortName, this))
                {
                    MenuItem favoriteItem = mMenu.findItem(R.id.menu_favorite);

                    if (Prefs.isFavorite(mRoute.shortName, this))
                    {
                        favoriteItem.setIcon(R.drawable.ic_menu_favorite_selected);
                        favoriteItem.setTitle(R.string.menu_favorite_remove);
                        Toast.makeText(this, getString(R.string.favorite_added, mRoute.shortName), Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        favoriteItem.setIcon(R.drawable.ic_menu_favorite_unselected);
                        favoriteItem.setTitle(R.string.menu_favorite_add);
                        Toast.makeText(this, getString(R.string.favorite_removed, mRoute.shortName), Toast.LENGTH_SHORT).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.menu_schedule:
                // Open the Tisseo PDF schedule for the route.
                GA.getTracker(this).send(new HitBuilders.EventBuilder()
                        .setCategory(Constants.GOOGLE_ANALYTICS_CATEGORY_TISSEO)
                        .setAction(Constants.GOOGLE_ANALYTICS_ACTION_TISSEO_DOWNLOAD_SCHEDULE)
                        .build());

                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mRoute.getPDFUrl())));
                break;
            case R.id.menu_switch_view:
                // Switch between the list view and the map view.
                mSelectedView = (mSelectedView + 1) % 2;

                Fragment fragment = null;

                switch (mSelectedView)
                {
                    case VIEW_MAP:
                        item.setIcon(R.drawable.ic_menu_stops);
                        item.setTitle(R.string.menu_stops);
                        fragment = getMapFragment();
                        break;
                    case VIEW_LIST:
                        item.setIcon(R.drawable.ic_menu_map);
                        item.setTitle(R.string.menu_map);
                        fragment = getListFragment();
                        break;
                }

                if (fragment != null)
                {
                    FragmentManager fragmentManager = getSupportFragmentManager();
                    FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

                    fragmentTransaction.replace(R.id.stops_container, fragment, FRAGMENT_TAG);

                    // The fragment isn't added to the back stack so the back button will close the activity.
                    fragmentTransaction.commit();
                    // Runs the replace at once, so that findFragmentByTag in selectTrip returns
                    // the new fragment and not the old one.
                    fragmentManager.executePendingTransactions();

                    // Select the trip on the new fragment (current selected trip is broadcasted to the fragment).
                    selectTrip(mSelectedTrip);
                }
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Extract the route from the intent.
        try
        {
            // A route that can't be parsed closes the activity straight away; the return skips all
            // setup, including the load task.
            mRoute = new Route(new JSONObject(getIntent().getStringExtra(EXTRA_ROUTE)));
        }
        catch (JSONException e)
        {
            Toast.makeText(this, R.string.error, Toast.LENGTH_LONG).show();
            finish();
            return;
        }

        // The translucent status flag is only used from KitKat on, where the tint manager then
        // paints the bar in the route color; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            Window window = getWindow();

            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

            SystemBarTintManager tintManager = new SystemBarTintManager(this);

            tintManager.setStatusBarTintEnabled(true);
            tintManager.setStatusBarTintColor(mRoute.color);
        }

        setContentView(R.layout.stops);

        View appbarView = findViewById(R.id.appbar);

        appbarView.setBackgroundColor(mRoute.color);

        // Configure the app bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        toolbar.setTitle(getString(R.string.route_name, mRoute.shortName));

        // Catching NoClassDefFoundError lets the screen open even when the toolbar can't become
        // the action bar; the null check below then skips the up button.
        try
        {
            // Set the toolbar as action bar.
            setSupportActionBar(toolbar);
        }
        catch (NoClassDefFoundError e)
        {
            // Keep going without the toolbar as action bar.
        }

        // Display the home button in the top bar.
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        // UI
        mFromTextView = (TextView) findViewById(R.id.from);
        mToTextView = (TextView) findViewById(R.id.to);

        // Initialize the fragment.
        if (savedInstanceState == null)
        {
            // -1 makes LoadTripsTask select the first trip through toggleTrip.
            mSelectedTrip = -1;
            mSelectedView = VIEW_LIST;

            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

            // The fragment isn't added to the back stack so the back button will close the activity.
            fragmentTransaction.add(R.id.stops_container, getListFragment(), FRAGMENT_TAG);

            // After recreation no fragment is added here, because the fragment manager restores
            // the one saved with the state.
            fragmentTransaction.commit();
        }
        else
        {
            // The restored values let LoadTripsTask reselect the same trip and let the menu show
            // the matching item.
            mSelectedTrip = savedInstanceState.getInt(BUNDLE_TRIP, -1);
            mSelectedView = savedInstanceState.getInt(BUNDLE_VIEW, VIEW_LIST);
        }

        // Execute the background task to load the trips and stops.
        new LoadTripsTask().execute(mRoute);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        GA.getTracker(this).send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * When the activity is destroyed, cancel all tasks.
     */
    @Override
    public void onDestroy()
    {
        cancelTask();

        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Save the selected trip and view.
        super.onSaveInstanceState(outState);

        outState.putInt(BUNDLE_TRIP, mSelectedTrip);
        outState.putInt(BUNDLE_VIEW, mSelectedView);
    }

    /**
     * When the configuration changes, cancel all tasks.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        cancelTask();

        super.onConfigurationChanged(newConfig);
    }

    /*------------------------------------------------------------------------*
     * EVENTS
     *------------------------------------------------------------------------*/

    @Override
    public void onClick(View view)
    {
        // Only the swap button is handled; clicks on any other id are ignored.
        switch (view.getId())
        {
            // Switch between trips on click.
            case R.id.swap_trips_btn:
                toggleTrip();
                break;
        }
    }

    /*------------------------------------------------------------------------*
     * NESTED CLASSES
     *------------------------------------------------------------------------*/

    public interface OnTripSelectedListener
    {
        void onTripSelected(Route route, Trip trip);
    }

    /*------------------------------------------------------------------------*
     * TASKS
     *------------------------------------------------------------------------*/

    private void cancelTask()
    {
        if (mTask != null)
        {
            // Only a task that is RUNNING is cancelled; a pending or finished task is left as it
            // is.
            if (mTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                mTask.cancel(true);
            }
        }
    }

    private void toggleTrip()
    {
        if (!mRoute.trips.isEmpty())
        {
            // Calculate the next trip to display.
            int trip = (mSelectedTrip + 1) % mRoute.trips.size();

            selectTrip(trip);
        }
    }

    private void selectTrip(int trip)
    {
        // No trip is selected (-1) until the trips are loaded and shown.
        if (trip > -1 && !mRoute.trips.isEmpty())
        {
            mSelectedTrip = trip;

            ArrayList<Stop> stops = mRoute.trips.get(mSelectedTrip).stops;

            // A trip with no stops is still selected and passed on, but the from and to labels
            // keep their previous text.
            if (!stops.isEmpty())
            {
                // Update the top bar.
                Stop firstStop = stops.get(0);
                Stop lastStop = stops.get(stops.size() - 1);

                mFromTextView.setText(firstStop.name);
                mToTextView.setText(lastStop.name);
            }

            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FRAGMENT_TAG);

            // A fragment that doesn't implement the listener doesn't receive the trip.
            if (fragment instanceof OnTripSelectedListener)
            {
                // Broadcast the selected trip to the active fragment.
                ((OnTripSelectedListener) fragment).onTripSelected(mRoute, mRoute.trips.get(mSelectedTrip));
            }
        }
    }

    /**
     * Loads trips and stops from the database and creates the stop trackers.
     */
    private class LoadTripsTask extends AsyncTask<Route, Void, Void>
    {
        @Override
        protected Void doInBackground(Route... params)
        {
            // params[0] is mRoute, so the trips and stops loaded here are written into the
            // activity's own route object.
            Route route = params[0];
            DBHelper dbHelper = DBHelper.getInstance(StopsActivity.this);

            TripDAO tripDao = new TripDAO(dbHelper);
            StopDAO stopDao = new StopDAO(dbHelper);

            // Trips or stops that the route already holds are kept and not loaded again.
            if (route.trips.isEmpty())
            {
                route.trips = tripDao.loadByRoute(route.id);
            }

            // Load the stops for each trip.
            for (Trip trip : route.trips)
            {
                if (trip.stops.isEmpty())
                {
                    trip.stops = stopDao.loadByTrip(trip);
                }

                // Attach a tracker to each stop.
                for (Stop stop : trip.stops)
                {
                    // Trackers are created again for every stop on each run, including stops that
                    // were already loaded.
                    stop.tracker = new StopTracker(StopsActivity.this, stop, route, trip);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void values)
        {
            if (!isCancelled())
            {
                // A restored index reselects that trip; otherwise toggleTrip moves from -1 to trip
                // 0.
                if (mSelectedTrip > -1)
                {
                    // Force the selected trip.
                    selectTrip(mSelectedTrip);
                }
                else
                {
                    // Select the first trip.
                    toggleTrip();
                }

                // Cleared only when not cancelled; after a cancel, mTask still points to the
                // finished task, which cancelTask skips because its status is no longer RUNNING.
                mTask = null;
            }
        }

        @Override
        protected void onPreExecute()
        {
            // Registering here is what lets cancelTask reach this instance, because onCreate keeps
            // no reference to the task it starts.
            mTask = this;
        }
    }
}
