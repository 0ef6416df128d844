/*
 * A stop on a trip: its point id, name and coordinates round-trip through JSON, while
 * departureTime, selected and tracker are runtime state left out of both fromJSON and toJSON.
 * Update requests are forwarded to the attached StopTracker and do nothing when none is attached.
 */
package com.evdevex.bus31.data;

import com.evdevex.bus31.net.StopTracker;

import org.json.JSONException;
import org.json.JSONObject;

public class Stop extends JSONSerializable {
    protected static final String JSON_STOP_POINT_ID = "stopPointId";
    protected static final String JSON_NAME = "name";
    protected static final String JSON_LAT = "lat";
    protected static final String JSON_LON = "lon";

    public String stopPointId;
    public String name;
    public double lat, lon;
    public long departureTime;
    public boolean selected;
    /**
     * Attached from outside; StopAlarm.setAlarm reads its mNextDepartures, so it must be present
     * before an alarm is set.
     */
    public StopTracker tracker;

    public Stop() {}

    public Stop(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        super.fromJSON(jsonObject);
        if (jsonObject != null) {
            // optString gives an empty string for a missing key, so these names are never null
            // after parsing a non-null object.
            stopPointId = jsonObject.optString(JSON_STOP_POINT_ID);
            name = jsonObject.optString(JSON_NAME);
            // The explicit default makes missing coordinates 0.0 instead of optDouble's NaN.
            lat = jsonObject.optDouble(JSON_LAT, 0d);
            lon = jsonObject.optDouble(JSON_LON, 0d);
        }
    }

    public void removeUpdates() {
        if (tracker != null) {
            tracker.removeUpdates();
        }
    }

    public void requestUpdates(StopTracker.OnStopUpdatedListener onStopUpdatedListener) {
        if (tracker != null) {
            tracker.requestUpdates(onStopUpdatedListener);
        }
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        try {
            jsonObject.put(JSON_STOP_POINT_ID, stopPointId);
            jsonObject.put(JSON_NAME, name);
            jsonObject.put(JSON_LAT, lat);
            jsonObject.put(JSON_LON, lon);
        } catch (JSONException ignored) {}
        return jsonObject;
    }
}
