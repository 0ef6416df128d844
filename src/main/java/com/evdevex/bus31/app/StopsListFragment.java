/*
 * Lists the stops of the chosen trip, marks the ones the user picked, and keeps their departure
 * trackers running while the fragment is started. The host activity delivers each trip through
 * onTripSelected, which replaces the adapter. Picked stop ids and the scroll position are saved
 * with the instance state and applied to the first trip delivered after recreation. Tracker
 * updates and the alarm broadcast receiver both start in onStart and end in onStop, and the
 * receiver refreshes the rows whenever a stop alarm changes.
 */
package com.evdevex.bus31.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Route;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.data.StopAlarm;
import com.evdevex.bus31.data.Trip;
import com.evdevex.bus31.widget.StopAdapter;

import java.util.ArrayList;
import java.util.List;

public class StopsListFragment extends ListFragment implements StopsActivity.OnTripSelectedListener {

    private final static String BUNDLE_SELECTED_STOPS = "selected_stops";
    private final static String BUNDLE_SCROLL = "scroll_position";

    /**
     * Starts empty, so the tracker loops do nothing until a trip arrives.
     */
    private List<Stop> mStops;
    /**
     * Ids restored from saved state. The first onTripSelected applies them and then empties the
     * list.
     */
    private ArrayList<Integer> selectedStops;
    /**
     * List position to restore, set back to 0 once it has been applied.
     */
    private int scrollPosition;
    private BroadcastReceiver alarmChangeReceiver;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mStops = new ArrayList<>();

        if (savedInstanceState != null) {
            selectedStops = savedInstanceState.getIntegerArrayList(BUNDLE_SELECTED_STOPS);
            scrollPosition = savedInstanceState.getInt(BUNDLE_SCROLL, 0);
        } else {
            scrollPosition = 0;
        }

        // Covers a fresh start and a bundle with no entry for the key, for which
        // getIntegerArrayList returns null.
        if (selectedStops == null) {
            selectedStops = new ArrayList<>();
        }

        alarmChangeReceiver = new AlarmChangeReceiver();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stops_list, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        startTrackerUpdates();

        IntentFilter filter = new IntentFilter(StopAlarm.ALARM_CHANGED);
        // Registered here and unregistered in onStop, so the two calls pair up on every start and
        // stop cycle.
        getActivity().registerReceiver(alarmChangeReceiver, filter);
    }

    @Override
    public void onStop() {
        getActivity().unregisterReceiver(alarmChangeReceiver);
        stopTrackerUpdates();
        super.onStop();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putIntegerArrayList(BUNDLE_SELECTED_STOPS, getSelectedStopIds());
        // Takes the live scroll position, not the field, so scrolling done since the restore is
        // kept.
        outState.putInt(BUNDLE_SCROLL, getListView().getFirstVisiblePosition());
    }

    @Override
    public void onTripSelected(Route route, Trip trip) {
        // Stops the trackers of the previous trip's stops before mStops drops its reference to
        // them.
        stopTrackerUpdates();
        mStops = trip.stops;
        // The selection and scroll position saved before a restore apply to the first trip
        // selected after it.
        for (Stop stop : mStops) {
            // The OR keeps a stop already flagged selected and adds any whose id was saved. For
            // example, saved ids [12, 40] with trip stops 12, 15 and 40 select 12 and 40.
            stop.selected |= selectedStops.contains(stop.id);
        }
        selectedStops.clear();
        setListAdapter(new StopAdapter(getActivity(), R.layout.stop_row, mStops, route.color));
        getListView().setSelection(scrollPosition);
        scrollPosition = 0;
    }

    private void startTrackerUpdates() {
        for (Stop stop : mStops) {
            if (stop.selected) {
                // The adapter is passed as the listener, so tracker results reach the list rows.
                stop.requestUpdates((StopAdapter) getListAdapter());
            }
        }
    }

    private void stopTrackerUpdates() {
        for (Stop stop : mStops) {
            stop.removeUpdates();
        }
    }

    private ArrayList<Integer> getSelectedStopIds() {
        // Builds a new list and leaves the selectedStops field untouched.
        ArrayList<Integer> selectedStops = new ArrayList<>();

        for (Stop stop : mStops) {
            if (stop.selected) {
                selectedStops.add(stop.id);
            }
        }

        return selectedStops;
    }

    /**
     * Redraws every row so that each stop's alarm state is shown as it is now.
     */
    class AlarmChangeReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            ((StopAdapter) getListAdapter()).notifyDataSetChanged();
        }
    }
}
