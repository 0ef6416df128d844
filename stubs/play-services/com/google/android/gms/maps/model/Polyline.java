/*
 * Stand-in for Google Play services' polyline on a map (stubs/, see README).
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public class Polyline {
    private final List<LatLng> mPoints;
    private final float mWidth;
    private final int mColor;

    /**
     * Built straight from options here; in the library, a Polyline comes only from
     * GoogleMap.addPolyline.
     */
    public Polyline(PolylineOptions options) {
        mPoints = new ArrayList<>(options.mPoints);
        mWidth = options.mWidth;
        mColor = options.mColor;
    }

    public List<LatLng> getPoints() {
        return mPoints;
    }

    public float getWidth() {
        return mWidth;
    }

    public int getColor() {
        return mColor;
    }
}
