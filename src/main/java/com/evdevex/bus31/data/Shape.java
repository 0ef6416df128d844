/*
 * One point of a trip's drawn path, read and written as id, sequence, lat and lon. Points compare
 * by sequence so a list of them can be ordered along the path.
 */
package com.evdevex.bus31.data;

import org.json.JSONException;
import org.json.JSONObject;

public class Shape extends JSONSerializable implements Comparable<Shape> {
    protected static final String JSON_SEQUENCE = "sequence";
    protected static final String JSON_LAT = "lat";
    protected static final String JSON_LON = "lon";

    public int sequence;
    public double lat, lon;

    public Shape() {}

    public Shape(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        try {
            jsonObject.put(JSON_SEQUENCE, sequence);
            jsonObject.put(JSON_LAT, lat);
            jsonObject.put(JSON_LON, lon);
        } catch (JSONException ignored) {}
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        super.fromJSON(jsonObject);
        if (jsonObject != null) {
            // Missing or non-numeric values fall back to the given defaults, so such a point gets
            // sequence 0 and coordinates 0,0.
            sequence = jsonObject.optInt(JSON_SEQUENCE, 0);
            lat = jsonObject.optDouble(JSON_LAT, 0d);
            lon = jsonObject.optDouble(JSON_LON, 0d);
        }
    }

    @Override
    public int compareTo(Shape another) {
        // Subtraction yields the sign of the difference, e.g. 3 - 7 is negative, so sequence 3
        // sorts first; this holds while the two sequences differ by less than 2^31.
        return sequence - another.sequence;
    }
}
