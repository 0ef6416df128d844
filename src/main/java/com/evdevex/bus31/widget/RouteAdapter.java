/*
 * Adapter for a list in which each row shows up to three route tiles side by side, one per element
 * of a Route array. getView inflates a row once, caches its tiles in a RouteHolder stored as the
 * row's tag, and setUpItem fills or hides each tile. A tile click reads the Route from the tile's
 * tag and starts LoadNightRouteTask. That task looks up the matching night route in the database
 * off the UI thread and then opens StopsActivity with the route as JSON.
 */
package com.evdevex.bus31.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evdevex.bus31.R;
import com.evdevex.bus31.app.StopsActivity;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.database.DBHelper;
import com.evdevex.bus31.database.RouteDAO;

import java.util.List;

public class RouteAdapter extends ArrayAdapter<Route[]> implements View.OnClickListener {

    private int mResource;
    private List<Route[]> mData;

    public RouteAdapter(Context context, int resource, List<Route[]> objects) {
        // Zero is passed as the super resource because getView inflates mResource itself and never
        // uses ArrayAdapter's default view.
        super(context, 0, objects);

        mResource = resource;
        mData = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        RouteHolder routeHolder;
        Route[] routes;
        Route routeLeft, routeMiddle, routeRight;

        if (row == null) {
            // The context must be an Activity, or the cast throws; LoadNightRouteTask relies on
            // the same cast to start activities.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mResource, parent, false);
            routeHolder = new RouteHolder();
            routeHolder.routeLeft = row.findViewById(R.id.route_item_left);
            routeHolder.routeMiddle = row.findViewById(R.id.route_item_middle);
            routeHolder.routeRight = row.findViewById(R.id.route_item_right);
            // Every tile reuses the same child ids, so each child is looked up inside its own tile
            // rather than from the row.
            routeHolder.routeLeftBackground = (ImageView) row
                    .findViewById(R.id.route_item_left).findViewById(R.id.route_background);
            routeHolder.routeMiddleBackground = (ImageView) row
                    .findViewById(R.id.route_item_middle).findViewById(R.id.route_background);
            routeHolder.routeRightBackground = (ImageView) row
                    .findViewById(R.id.route_item_right).findViewById(R.id.route_background);
            routeHolder.routeLeftName = (TextView) row
                    .findViewById(R.id.route_item_left).findViewById(R.id.route_name);
            routeHolder.routeLeftNumber = (TextView) row
                    .findViewById(R.id.route_item_left).findViewById(R.id.route_number);
            routeHolder.routeMiddleName = (TextView) row
                    .findViewById(R.id.route_item_middle).findViewById(R.id.route_name);
            routeHolder.routeMiddleNumber = (TextView) row
                    .findViewById(R.id.route_item_middle).findViewById(R.id.route_number);
            routeHolder.routeRightName = (TextView) row
                    .findViewById(R.id.route_item_right).findViewById(R.id.route_name);
            routeHolder.routeRightNumber = (TextView) row
                    .findViewById(R.id.route_item_right).findViewById(R.id.route_number);

            // Listeners
            routeHolder.routeLeft.setOnClickListener(this);
            routeHolder.routeMiddle.setOnClickListener(this);
            routeHolder.routeRight.setOnClickListener(this);

            // The holder is stored on the row's tag, so a recycled row skips these lookups and
            // keeps its click listeners.
            row.setTag(routeHolder);
        } else {
            routeHolder = (RouteHolder) row.getTag();
        }
        routes = mData.get(position);
        // Arrays shorter than three leave the trailing tiles null, which setUpItem hides; elements
        // past index 2 are never shown.
        routeLeft = (routes.length > 0) ? routes[0] : null;
        routeMiddle = (routes.length > 1) ? routes[1] : null;
        routeRight = (routes.length > 2)? routes[2] : null;

        this.setUpItem(routeHolder, routeLeft, RouteHolder.LEFT);
        this.setUpItem(routeHolder, routeMiddle, RouteHolder.MIDDLE);
        this.setUpItem(routeHolder, routeRight, RouteHolder.RIGHT);

        return row;
    }

    @Override
    public void onClick(View v) {
        // setUpItem set this tag to the Route the tile currently shows.
        Route route = (Route) v.getTag();

        // Each click starts a new task, and the database lookup runs on a background thread.
        new LoadNightRouteTask().execute(route);
    }

    private void setUpItem(RouteHolder holder, Route route, int side) {
        View item = null;
        TextView itemName = null, itemNumber = null;
        ImageView itemBackground = null;

        switch (side) {
            case RouteHolder.LEFT:
                item = holder.routeLeft;
                itemName = holder.routeLeftName;
                itemNumber = holder.routeLeftNumber;
                itemBackground = holder.routeLeftBackground;
                break;
            case RouteHolder.MIDDLE:
                item = holder.routeMiddle;
                itemName = holder.routeMiddleName;
                itemNumber = holder.routeMiddleNumber;
                itemBackground = holder.routeMiddleBackground;
                break;
            case RouteHolder.RIGHT:
                item = holder.routeRight;
                itemName = holder.routeRightName;
                itemNumber = holder.routeRightNumber;
                itemBackground = holder.routeRightBackground;
                break;
        }
        // item stays null only for a side other than LEFT, MIDDLE or RIGHT, and then nothing
        // changes.
        if (item != null) {
            if (route != null) {
                item.setTag(route);
                itemName.setText(getContext().getString(R.string.route_name_uppercase, route.shortName));
                itemNumber.setText(route.shortName);
                // The font size in sp shrinks with name length: 1–2 characters get 44, 3 get 34, 4
                // get 22, and longer names get 20.
                if (route.shortName.length() <= 2) {
                    itemNumber.setTextSize(44);
                } else if (route.shortName.length() <= 3) {
                    itemNumber.setTextSize(34);
                } else if (route.shortName.length() <= 4) {
                    itemNumber.setTextSize(22);
                } else {
                    itemNumber.setTextSize(20);
                }
                // The route's colour tints the tile's background image.
                itemBackground.setColorFilter(route.color);
                item.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE rather than GONE keeps the empty tile's space in the row layout.
                item.setVisibility(View.INVISIBLE);
            }
        }
    }

    class LoadNightRouteTask extends AsyncTask<Route, Void, Route> {

        @Override
        protected Route doInBackground(Route... params) {
            // Only the first parameter is used; onClick always passes one route.
            Route route = params[0];
            String routeName = route.getNightRouteName();
            DBHelper dbHelper = DBHelper.getInstance(getContext());
            RouteDAO routeDAO = new RouteDAO(dbHelper);
            // If a route with the name from getNightRouteName exists, its lineId is stored as
            // lineIdNight on the clicked Route. That Route is the same object held in the
            // adapter's data, so the change lasts; otherwise lineIdNight is left as it was.
            Route routeBusNuit = routeDAO.loadByName(routeName);

            if (routeBusNuit != null) {
                route.lineIdNight = routeBusNuit.lineId;
            }
            return route;
        }

        @Override
        protected void onPostExecute(Route route) {
            // Runs on the UI thread; the intent carries the route serialized as a JSON string
            // under EXTRA_ROUTE.
            Activity parentActivity = (Activity) getContext();
            Intent intent = new Intent();
            intent.setClass(getContext(), StopsActivity.class);
            intent.putExtra(StopsActivity.EXTRA_ROUTE, route.toJSON().toString());
            parentActivity.startActivity(intent);
        }
    }

    /**
     * Cached tile views for one row; the LEFT, MIDDLE and RIGHT constants select which set of
     * views setUpItem fills.
     */
    static class RouteHolder {
        final static int LEFT = 0;
        final static int MIDDLE = 1;
        final static int RIGHT = 2;

        View routeLeft, routeMiddle, routeRight;
        ImageView routeLeftBackground, routeMiddleBackground, routeRightBackground;
        TextView routeLeftName, routeLeftNumber;
        TextView routeMiddleName, routeMiddleNumber;
        TextView routeRightName, routeRightNumber;
    }
}
