/*
 * A trip on a route with its headsign, ordered stops and path shapes, parsed and written
 * recursively through the Stop and Shape JSON methods. The no-arg constructor starts with empty
 * lists; the JSON constructor builds them in fromJSON instead and leaves them null if given a null
 * object.
 */
package com.evdevex.bus31.data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Trip extends JSONSerializable {
    protected static final String JSON_HEADSIGN = "headsign";
    protected static final String JSON_STOPS = "stops";
    protected static final String JSON_SHAPES = "shapes";

    public String headsign;
    public ArrayList<Stop> stops;
    public ArrayList<Shape> shapes;

    public Trip() {
        stops = new ArrayList<>();
        shapes = new ArrayList<>();
    }

    public Trip(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        try {
            jsonObject.put(JSON_HEADSIGN, headsign);
            jsonObject.put(JSON_STOPS, toJSONArray(stops));
            jsonObject.put(JSON_SHAPES, toJSONArray(shapes));
        } catch (JSONException ignored) {}
        return jsonObject;
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        super.fromJSON(jsonObject);
        if (jsonObject != null) {
            headsign = jsonObject.optString(JSON_HEADSIGN);
            // Both lists are rebuilt on each call, so reparsing replaces earlier contents instead
            // of appending.
            stops = new ArrayList<>();
            JSONArray stopsArray = jsonObject.optJSONArray(JSON_STOPS);
            if (stopsArray != null) {
                for (int i = 0; i < stopsArray.length(); i++) {
                    // A non-object entry becomes a Stop with id 0 and null fields, keeping
                    // positions aligned with the JSON array.
                    stops.add(new Stop(stopsArray.optJSONObject(i)));
                }
            }
            shapes = new ArrayList<>();
            JSONArray shapesArray = jsonObject.optJSONArray(JSON_SHAPES);
            if (shapesArray != null) {
                for (int i = 0; i < shapesArray.length(); i++) {
                    // Shapes keep array order and are not sorted here, even though Shape is
                    // Comparable by sequence.
                    shapes.add(new Shape(shapesArray.optJSONObject(i)));
                }
            }
        }
    }
}
