/*
 * Base for model objects that round-trip through org.json: subclass overrides of fromJSON and
 * toJSON call the super version first, so the shared id is read or written before their own
 * fields. The JSONObject constructor calls fromJSON, which dispatches to the subclass override.
 */
package com.evdevex.bus31.data;

import java.util.Collection;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JSONSerializable {
    protected static final String JSON_ID = "id";

    public int id;

    /**
     * Serializes each item through its own toJSON override, in the collection's iteration order.
     */
    public static JSONArray toJSONArray(Collection<? extends JSONSerializable> items) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONSerializable item : items) {
            array.put(item.toJSON());
        }
        return array;
    }

    public JSONSerializable() {}

    public JSONSerializable(JSONObject jsonObject) {
        fromJSON(jsonObject);
    }

    public void fromJSON(JSONObject jsonObject) {
        if (jsonObject != null) {
            // optInt turns a missing or non-numeric id into 0.
            id = jsonObject.optInt(JSON_ID);
        }
    }

    public JSONObject toJSON() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put(JSON_ID, id);
        } catch (JSONException ignored) {}
        return jsonObject;
    }
}
