/*
 * Binds each Stop in a list to a row with an icon, a name and a collapsible tracker panel that
 * shows upcoming departures. getView builds or reuses a StopHolder for the row and registers it in
 * mHolders under its position. Later calls from onClick or from the tracker callback
 * onNextDeparturesChanged use that map to find the views on screen for a position, and they do
 * nothing for positions that have no registered holder. Selecting a row expands the panel with
 * ResizeAnimation and subscribes this adapter to the Stop's updates; deselecting collapses it and
 * calls removeUpdates.
 */
package com.evdevex.bus31.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.format.DateUtils;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevex.bus31.R;
import com.evdevex.bus31.data.Stop;
import com.evdevex.bus31.net.StopDeparture;
import com.evdevex.bus31.net.StopTracker;
import com.evdevex.bus31.util.TimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/***
 * Adapter that interacts with {@link Stop} objects and updates the different views of
 * each stop row
 */
public class StopAdapter extends ArrayAdapter<Stop> implements View.OnClickListener, StopTracker.OnStopUpdatedListener {
    /**
     * Tracker panel height in pixels, converted from 88dp. It is static, so all instances share it
     * and each constructor recomputes it; at a density of 2.0 it is 176 px.
     */
    private static float trackerHeightPx;

    private int mResource;
    private List<Stop> mData;
    /**
     * Maps a list position to the holder currently showing it. Only positions that getView has
     * bound are present, so lookups for off-screen rows return null.
     */
    private SparseArray<StopHolder> mHolders;
    /**
     * Colour multiplied into the icon of a selected stop by getStopDrawable.
     */
    private int mColor;

    public StopAdapter(Context context, int resource, List<Stop> objects, int color) {
        // Passes 0 as the layout resource because getView inflates mResource itself rather than
        // relying on ArrayAdapter's default view.
        super(context, 0, objects);

        trackerHeightPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 88, getContext().getResources().getDisplayMetrics());
        mHolders = new SparseArray<StopHolder>();
        mResource = resource;
        mData = objects;
        mColor = color;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        StopHolder holder;

        // A new row is inflated only when there is no recycled view. The context must be an
        // Activity for the cast to work. The holder is stored as the row's tag so that onClick and
        // later reuses of the row can retrieve it.
        if (row == null) {
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(mResource, parent, false);
            row.setOnClickListener(this);

            holder = new StopHolder();

            holder.icon = (ImageView) row.findViewById(R.id.stop_icon);
            holder.name = (TextView) row.findViewById(R.id.stop_label);
            holder.tracker = row.findViewById(R.id.stop_tracker);

            holder.trackerBackground = (ImageView) holder.tracker.findViewById(R.id.tracker_background);
            holder.trackerProgressBar = (ProgressBar) holder.tracker.findViewById(R.id.tracker_progressbar);

            holder.trackerNextDeparture = (TextView) holder.tracker.findViewById(R.id.tracker_next_departure);
            holder.trackerTime1 = (TextView) holder.tracker.findViewById(R.id.tracker_time1);
            holder.trackerTime2 = (TextView) holder.tracker.findViewById(R.id.tracker_time2);
            holder.trackerTime3 = (TextView) holder.tracker.findViewById(R.id.tracker_time3);

            holder.trackerAlert1 = (TextView) holder.tracker.findViewById(R.id.tracker_alert1);
            holder.trackerAlert2 = (TextView) holder.tracker.findViewById(R.id.tracker_alert2);
            holder.trackerAlert3 = (TextView) holder.tracker.findViewById(R.id.tracker_alert3);

            row.setTag(holder);
        } else {
            holder = (StopHolder) row.getTag();
        }

        // A recycled row's holder may still be registered under the position it showed before.
        // This loop drops that entry so updates for the old position don't write into a row that
        // now shows another stop.
        for (int i = 0; i < mHolders.size(); i++) {
            StopHolder h = mHolders.valueAt(i);

            if (h == holder) {
                mHolders.remove(mHolders.keyAt(i));
            }
        }

        mHolders.put(position, holder);

        // The stop and position are kept on the holder so that onClick can work from the clicked
        // view alone.
        holder.stop = mData.get(position);
        holder.position = position;

        holder.icon.setImageDrawable(getStopDrawable(position, holder.stop.selected));
        holder.name.setText(holder.stop.name);

        ViewGroup.LayoutParams layout = holder.tracker.getLayoutParams();

        // The height is set directly with no animation because getView also runs while scrolling;
        // animation is used only in onClick. Passing true to updateTrackerView fills the texts
        // from the departures already cached in the tracker.
        if (holder.stop.selected) {
            updateTrackerView(position, true);
            layout.height = (int) trackerHeightPx;
            holder.stop.requestUpdates(this);
        } else {
            layout.height = 0;
            holder.stop.removeUpdates();
        }

        // Changing the layout params alone does not resize the view; requestLayout makes the new
        // height take effect.
        holder.tracker.requestLayout();

        return row;
    }

    @Override
    public void onClick(View v) {
        // The holder was attached as the row tag in getView, and the listener is only set on rows
        // that have one.
        StopHolder holder = (StopHolder) v.getTag();

        // Collapsing animates from the current height to 0 and unsubscribes. Expanding first
        // refreshes the panel contents so that they are already correct while it grows from 0 to
        // trackerHeightPx.
        if (holder.stop.selected) {
            holder.stop.selected = false;

            holder.tracker.startAnimation(new ResizeAnimation(holder.tracker,
                    holder.tracker.getWidth(), holder.tracker.getHeight(), holder.tracker.getWidth(), 0));
            holder.stop.removeUpdates();
        } else {
            holder.stop.selected = true;
            updateTrackerView(holder.position, true);

            holder.tracker.startAnimation(new ResizeAnimation(holder.tracker,
                    holder.tracker.getWidth(), 0, holder.tracker.getWidth(), trackerHeightPx));
            holder.stop.requestUpdates(this);
        }

        // The icon is rebuilt after the toggle so that the colour filter matches the new selected
        // state.
        holder.icon.setImageDrawable(getStopDrawable(holder.position, holder.stop.selected));
    }

    @Override
    public void onNextDeparturesChanged(Stop stop, ArrayList<StopDeparture> nextDepartures) {
        // getPosition returns -1 for a stop no longer in the adapter; mHolders.get(-1) is then
        // null and both calls below do nothing. The texts are written first from the new list.
        // updateTrackerView is then called with false so that it only sets visibility, based on
        // stop.tracker's own list.
        int position = getPosition(stop);

        updateTrackerViewData(position, nextDepartures);
        updateTrackerView(position, false);
    }

    /**
     * Caches a row's views so that findViewById runs once per inflated row. stop and position tie
     * the cached views to the data they currently display.
     */
    static class StopHolder {
        ImageView icon;
        TextView name;
        View tracker;

        ImageView trackerBackground;
        ProgressBar trackerProgressBar;
        TextView trackerNextDeparture;
        TextView trackerTime1;
        TextView trackerTime2;
        TextView trackerTime3;
        TextView trackerAlert1;
        TextView trackerAlert2;
        TextView trackerAlert3;

        Stop stop;
        int position;
    }

    /**
     * Returns the icon for a stop, depending on its position and whether it is selected
     */
    private Drawable getStopDrawable(int position, boolean selected) {
        Drawable drawable;
        Resources res = getContext().getResources();

        // The first row gets the top segment, the last row the bottom one, and all others the
        // middle one. With a single stop, position 0 matches first and takes the top segment.
        if (position == 0) {
            drawable = res.getDrawable(R.drawable.stop_top);
        } else if (position == mData.size() - 1) {
            drawable = res.getDrawable(R.drawable.stop_bottom);
        } else {
            drawable = res.getDrawable(R.drawable.stop_middle);
        }

        if (drawable != null && selected) {
            // mutate keeps the colour filter from spreading through shared drawable state to other
            // rows that use the same resource.
            drawable.mutate().setColorFilter(mColor, PorterDuff.Mode.MULTIPLY);
        }

        return drawable;
    }

    /**
     * Shows one of five panel states. A missing or out-of-date tracker shows the progress bar. An
     * empty departure list shows three no-data alerts. A first departure of NO_MORE_DEPARTURE
     * shows two no-departure alerts. TYPE_TIME shows the next-departure label and three times. Any
     * other type shows a frequency in two alerts. Only the last two states rewrite texts, and only
     * when updateViewData is true.
     */
    private void updateTrackerView(int position, boolean updateViewData) {
        final StopHolder holder = mHolders.get(position);

        if (holder != null) {
            if (holder.stop.tracker == null || holder.stop.tracker.dataIsOutOfDate()) {
                holder.trackerBackground.setImageDrawable(getContext().getResources().getDrawable(R.drawable.stop_tracker_empty));

                holder.trackerProgressBar.setVisibility(View.VISIBLE);
                holder.trackerNextDeparture.setVisibility(View.INVISIBLE);
                holder.trackerTime1.setVisibility(View.INVISIBLE);
                holder.trackerTime2.setVisibility(View.INVISIBLE);
                holder.trackerTime3.setVisibility(View.INVISIBLE);
                holder.trackerAlert1.setVisibility(View.INVISIBLE);
                holder.trackerAlert2.setVisibility(View.INVISIBLE);
                holder.trackerAlert3.setVisibility(View.INVISIBLE);
            } else {
                if (holder.stop.tracker.mNextDepartures.isEmpty()) {
                    holder.trackerBackground.setImageDrawable(getContext().getResources().getDrawable(R.drawable.stop_tracker_no_data));

                    holder.trackerProgressBar.setVisibility(View.INVISIBLE);
                    holder.trackerNextDeparture.setVisibility(View.INVISIBLE);
                    holder.trackerTime1.setVisibility(View.INVISIBLE);
                    holder.trackerTime2.setVisibility(View.INVISIBLE);
                    holder.trackerTime3.setVisibility(View.INVISIBLE);
                    holder.trackerAlert1.setVisibility(View.VISIBLE);
                    holder.trackerAlert2.setVisibility(View.VISIBLE);
                    holder.trackerAlert3.setVisibility(View.VISIBLE);

                    // All three alert lines are used here, unlike the no-departure and frequency
                    // states, which hide the third.
                    holder.trackerAlert1.setText(R.string.no_data_title);
                    holder.trackerAlert2.setText(R.string.no_data_text);
                    holder.trackerAlert3.setText(R.string.no_connection);
                } else {
                    final StopDeparture firstDeparture = holder.stop.tracker.mNextDepartures.get(0);

                    if (firstDeparture.time == StopDeparture.NO_MORE_DEPARTURE) {
                        holder.trackerBackground.setImageDrawable(getContext().getResources().getDrawable(R.drawable.stop_tracker_no_departure));

                        holder.trackerProgressBar.setVisibility(View.INVISIBLE);
                        holder.trackerNextDeparture.setVisibility(View.INVISIBLE);
                        holder.trackerTime1.setVisibility(View.INVISIBLE);
                        holder.trackerTime2.setVisibility(View.INVISIBLE);
                        holder.trackerTime3.setVisibility(View.INVISIBLE);
                        holder.trackerAlert1.setVisibility(View.VISIBLE);
                        holder.trackerAlert2.setVisibility(View.VISIBLE);
                        holder.trackerAlert3.setVisibility(View.INVISIBLE);

                        holder.trackerAlert1.setText(R.string.no_departure_title);
                        holder.trackerAlert2.setText(R.string.no_departure_text);
                    } else {
                        // TYPE_TIME holds departure times, any other type holds a frequency
                        if (firstDeparture.type == StopDeparture.TYPE_TIME) {
                            holder.trackerBackground.setImageDrawable(getContext().getResources().getDrawable(R.drawable.stop_tracker));

                            holder.trackerProgressBar.setVisibility(View.INVISIBLE);
                            holder.trackerNextDeparture.setVisibility(View.VISIBLE);
                            holder.trackerTime1.setVisibility(View.VISIBLE);
                            holder.trackerTime2.setVisibility(View.VISIBLE);
                            holder.trackerTime3.setVisibility(View.VISIBLE);
                            holder.trackerAlert1.setVisibility(View.INVISIBLE);
                            holder.trackerAlert2.setVisibility(View.INVISIBLE);
                            holder.trackerAlert3.setVisibility(View.INVISIBLE);

                            if (updateViewData) {
                                updateTrackerViewData(position, holder.stop.tracker.mNextDepartures);
                            }
                        } else {
                            holder.trackerBackground.setImageDrawable(getContext().getResources().getDrawable(R.drawable.stop_tracker_frequency));

                            holder.trackerProgressBar.setVisibility(View.INVISIBLE);
                            holder.trackerNextDeparture.setVisibility(View.INVISIBLE);
                            holder.trackerTime1.setVisibility(View.INVISIBLE);
                            holder.trackerTime2.setVisibility(View.INVISIBLE);
                            holder.trackerTime3.setVisibility(View.INVISIBLE);
                            holder.trackerAlert1.setVisibility(View.VISIBLE);
                            holder.trackerAlert2.setVisibility(View.VISIBLE);
                            holder.trackerAlert3.setVisibility(View.INVISIBLE);

                            if (updateViewData) {
                                updateTrackerViewData(position, holder.stop.tracker.mNextDepartures);
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes texts only and never changes visibility, so the state chosen by updateTrackerView
     * decides what is seen. It reads at most three departures, and shorter lists leave the missing
     * ones null.
     */
    private void updateTrackerViewData(int position, ArrayList<StopDeparture> departures) {
        final StopHolder holder = mHolders.get(position);

        if (holder != null) {
            StopDeparture departure1 = departures.size() > 0 ? departures.get(0) : null;
            StopDeparture departure2 = departures.size() > 1 ? departures.get(1) : null;
            StopDeparture departure3 = departures.size() > 2 ? departures.get(2) : null;
            // One timestamp is taken for all three rows so that their relative spans are measured
            // from the same instant.
            long now = new Date().getTime();

            // For TYPE_TIME the first line combines a relative span with a 24-hour clock time. For
            // other types, time holds a period in milliseconds converted to whole minutes by
            // integer division: 600000 gives 10, and 90000 gives 1.
            if (departure1 != null && departure1.time != StopDeparture.NO_MORE_DEPARTURE) {
                if (departure1.type == StopDeparture.TYPE_TIME) {
                    String relativeTime = TimeUtils.getRelativeTimeSpanString(departure1.time, now);
                    String time = DateUtils.formatDateTime(getContext(), departure1.time, DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME);
                    holder.trackerTime1.setText(getContext().getString(R.string.time, relativeTime, time));
                } else {
                    long frequencyInMinutes = departure1.time / 60000;

                    holder.trackerAlert1.setText(getContext().getString(R.string.frequency, frequencyInMinutes));
                    holder.trackerAlert2.setText(R.string.frequency_theoretical);
                }
            }

            // A second or third departure that is absent shows the no_departure_time text, so the
            // line never keeps an older value.
            if (departure2 != null) {
                String relativeTime = TimeUtils.getRelativeTimeSpanString(departure2.time, now);
                String time = DateUtils.formatDateTime(getContext(), departure2.time, DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME);
                holder.trackerTime2.setText(getContext().getString(R.string.time, relativeTime, time));
            } else {
                holder.trackerTime2.setText(getContext().getString(R.string.no_departure_time));
            }

            if (departure3 != null) {
                String relativeTime = TimeUtils.getRelativeTimeSpanString(departure3.time, now);
                String time = DateUtils.formatDateTime(getContext(), departure3.time, DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_TIME);
                holder.trackerTime3.setText(getContext().getString(R.string.time, relativeTime, time));
            } else {
                holder.trackerTime3.setText(getContext().getString(R.string.no_departure_time));
            }
        }
    }
}
