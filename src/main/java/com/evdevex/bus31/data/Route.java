/*
 * Models a transit line parsed from JSON, holding its trips, each of which parses its own stops
 * and shapes. The type constants match values stored in the type field and are tested with is().
 * Routes sort numerically by short name ahead of non-numeric names, and getPDFUrl builds a
 * timetable document address from the short name.
 */
package com.evdevex.bus31.data;

import android.support.annotation.NonNull;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Route extends JSONSerializable implements Comparable<Route> {
    public static final String TYPE_TRAM = "0";
    public static final String TYPE_SUBWAY = "1";
    public static final String TYPE_BUS = "3";

    protected static final String JSON_TYPE = "type";
    protected static final String JSON_LINE_ID = "lineId";
    protected static final String JSON_SHORT_NAME = "shortName";
    protected static final String JSON_COLOR = "color";
    protected static final String JSON_LINE_ID_NIGHT = "lineIdNight";
    protected static final String JSON_TRIPS = "trips";

    /**
     * Marks a night variant: getNightRouteName appends it and isNightRoute tests for it, so "12"
     * yields "12s", which isNightRoute then reports as a night route.
     */
    private static final String NIGHT_SUFFIX = "s";

    public String type;
    public String lineId;
    public String shortName;
    public int color;
    /**
     * Stays null unless the JSON holds a non-empty value; see fromJSON.
     */
    public String lineIdNight;
    /**
     * Only the no-arg constructor creates an empty list here; the JSON constructor fills it in
     * fromJSON and leaves it null when given a null object.
     */
    public ArrayList<Trip> trips;

    public Route() {
        trips = new ArrayList<>();
    }

    public Route(JSONObject jsonObject) {
        super(jsonObject);
    }

    @Override
    public int compareTo(@NonNull Route another) {
        // Numeric names sort before non-numeric ones and among themselves by value, so "2" < "10"
        // < "A"; when neither parses, plain string order applies, e.g. "A" < "NOCT".
        Integer i1 = null, i2 = null;
        try {
            i1 = Integer.parseInt(shortName);
        } catch (NumberFormatException ignored) {}
        try {
            i2 = Integer.parseInt(another.shortName);
        } catch (NumberFormatException ignored) {}
        return i1 != null ? i2 != null ? i1.compareTo(i2) : -1 : i2 != null ? 1 : shortName.compareTo(another.shortName);
    }

    @Override
    public void fromJSON(JSONObject jsonObject) {
        super.fromJSON(jsonObject);
        if (jsonObject != null) {
            type = jsonObject.optString(JSON_TYPE);
            lineId = jsonObject.optString(JSON_LINE_ID);
            shortName = jsonObject.optString(JSON_SHORT_NAME);
            color = jsonObject.optInt(JSON_COLOR);
            String lineIdNightValue = jsonObject.optString(JSON_LINE_ID_NIGHT);
            // optString returns an empty string for a missing key, so only a non-empty value
            // replaces lineIdNight and an earlier value survives a reload without one.
            if (lineIdNightValue.length() > 0) {
                lineIdNight = lineIdNightValue;
            }
            // Recreated on every call, so a second fromJSON replaces the trips rather than
            // appending to them.
            trips = new ArrayList<>();
            JSONArray jsonArray = jsonObject.optJSONArray(JSON_TRIPS);
            if (jsonArray != null) {
                for (int i = 0; i < jsonArray.length(); i++) {
                    // optJSONObject yields null for a non-object entry, which becomes a Trip with
                    // id 0 and null fields, keeping list positions aligned with the JSON array.
                    trips.add(new Trip(jsonArray.optJSONObject(i)));
                }
            }
        }
    }

    /**
     * A few names map to fixed documents, with metro lines A and B sharing one; any other
     * single-character name is zero-padded, so "2" becomes "02" in the file name while "14" is
     * used as is.
     */
    public String getPDFUrl() {
        String url;
        switch (shortName) {
            case "AERO":
                url = "http://www.tisseo.fr/sites/default/files/Tisseo_ligne_AEROPORTweb.pdf";
                break;
            case "NOCT":
                url = "http://www.tisseo.fr/sites/default/files/Tisseo_navette_noctambus_web.pdf";
                break;
            case "VILLE":
                url = "http://www.tisseo.fr/sites/default/files/Tisseo_ligne_CENTREVILLEweb_0.pdf";
                break;
            case "A":
            case "B":
                url = "http://www.tisseo.fr/sites/default/files/Tisseo_hivMETROweb.pdf";
                break;
            default:
                url = "http://www.tisseo.fr/sites/default/files/Tisseo_ligne_" + (shortName.length() == 1 ? "0" : "") + shortName + "web.pdf";
        }
        return url;
    }

    public String getNightRouteName() {
        return String.format("%s%s", shortName, NIGHT_SUFFIX);
    }

    /**
     * Requires type to be set: it stays null on a Route from the no-arg constructor until
     * assigned, and then this throws NullPointerException.
     */
    public boolean is(String routeType) {
        return type.equals(routeType);
    }

    public boolean isNightRoute() {
        return shortName.endsWith(NIGHT_SUFFIX);
    }

    @Override
    public JSONObject toJSON() {
        JSONObject jsonObject = super.toJSON();
        try {
            jsonObject.put(JSON_TYPE, type);
            jsonObject.put(JSON_LINE_ID, lineId);
            jsonObject.put(JSON_SHORT_NAME, shortName);
            jsonObject.put(JSON_COLOR, color);
            // When lineIdNight is null, org.json's put removes the key, so it is absent from the
            // output, matching how fromJSON treats an empty value.
            jsonObject.put(JSON_LINE_ID_NIGHT, lineIdNight);
            jsonObject.put(JSON_TRIPS, toJSONArray(trips));
        } catch (JSONException ignored) {}
        return jsonObject;
    }
}
