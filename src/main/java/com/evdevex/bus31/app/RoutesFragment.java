/*
 * Shows every non-night tram, subway and bus route as a list whose rows each hold up to three
 * routes. onCreate starts LoadRoutesTask, which reads all routes through RouteDAO off the main
 * thread, puts trams and subways first and sorted buses after, and packs them into three-slot
 * arrays for RouteAdapter. The task registers itself in mTask so that configuration changes and
 * destruction can cancel it. Becoming visible to the user sends an analytics event.
 */
package com.evdevex.bus31.app;

import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.analytics.HitBuilders;
import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.RouteDAO;
import com.evdevex.bus31.util.Constants;
import com.evdevex.bus31.util.GA;
import com.evdevex.bus31.widget.RouteAdapter;

import java.util.ArrayList;
import java.util.Collections;

public class RoutesFragment extends ListFragment
{
    /*------------------------------------------------------------------------*
     * ATTRIBUTES
     *------------------------------------------------------------------------*/

    private AsyncTask mTask;

    /*------------------------------------------------------------------------*
     * EVENTS
     *------------------------------------------------------------------------*/

    /**
     * When the configuration changes, cancel all tasks.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        cancelTask();

        super.onConfigurationChanged(newConfig);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Execute the background tasks.
        new LoadRoutesTask().execute();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflating with attachToRoot false leaves it to the fragment manager to add the view to
        // the container.
        return inflater.inflate(R.layout.routes, container, false);
    }

    /**
     * When the fragment is destroyed, cancel all tasks.
     */
    @Override
    public void onDestroy()
    {
        cancelTask();

        super.onDestroy();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);

        // Only a change to visible sends the event; hiding the page sends nothing.
        if (isVisibleToUser)
        {
            GA.getTracker(getContext()).send(new HitBuilders.EventBuilder()
                    .setCategory(Constants.GOOGLE_ANALYTICS_CATEGORY_UI)
                    .setAction(Constants.GOOGLE_ANALYTICS_ACTION_ROUTES_ALL)
                    .build());
        }
    }

    /*------------------------------------------------------------------------*
     * TASKS
     *------------------------------------------------------------------------*/

    private void cancelTask()
    {
        if (mTask != null)
        {
            // Tasks that are pending or finished are left alone; cancel(true) also interrupts the
            // background thread if it is running.
            if (mTask.getStatus() == AsyncTask.Status.RUNNING)
            {
                mTask.cancel(true);
            }
        }
    }

    /**
     * Load routes from the database.
     */
    class LoadRoutesTask extends AsyncTask<Void, Void, ArrayList<Route[]>>
    {
        @Override
        protected ArrayList<Route[]> doInBackground(Void... params)
        {
            RouteDAO routeDao = new RouteDAO(DBHelper.getInstance(getActivity()));

            // Load all routes.
            ArrayList<Route> routes = routeDao.loadAll();
            ArrayList<Route> tramAndSubwayRoutes = new ArrayList<>();
            ArrayList<Route> busRoutes = new ArrayList<>();

            for (Route route : routes)
            {
                // Skip night routes.
                if (!route.isNightRoute())
                {
                    // Routes that are neither tram, subway nor bus are dropped; trams and subways
                    // keep the order that loadAll returned.
                    if (route.is(Route.TYPE_TRAM) || route.is(Route.TYPE_SUBWAY))
                    {
                        tramAndSubwayRoutes.add(route);
                    }
                    else if (route.is(Route.TYPE_BUS))
                    {
                        busRoutes.add(route);
                    }
                }
            }

            // Sort bus routes.
            Collections.sort(busRoutes);

            // Concatenate all the routes.
            ArrayList<Route> allRoutes = new ArrayList<>();

            allRoutes.addAll(tramAndSubwayRoutes);
            allRoutes.addAll(busRoutes);

            // Group the routes in rows of three.
            ArrayList<Route[]> rows = new ArrayList<>();
            int i = 0;
            Route[] row = null;

            for (Route r : allRoutes)
            {
                // With seven routes, i runs 0 to 6 and the columns are 0,1,2,0,1,2,0, so there are
                // three rows, and the last one holds one route and two null slots.
                int column = i % 3;

                if (column == 0)
                {
                    row = new Route[3];
                    rows.add(row);
                }

                if (row != null)
                {
                    row[column] = r;
                }

                i++;
            }

            return rows;
        }

        @Override
        protected void onPostExecute(ArrayList<Route[]> result)
        {
            // getActivity() is null once the fragment is detached, so in that case the result is
            // dropped instead of being used to build an adapter.
            if (!isCancelled() && getActivity() != null)
            {
                setListAdapter(new RouteAdapter(getActivity(), R.layout.route_row, result));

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
