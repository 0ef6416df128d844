/*
 * Stand-in for Google Play services' map marker (stubs/, see README): it keeps what a device would
 * show of it. One info window shows at a time on a map, and a hidden marker's doesn't show.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public class Marker {
    private final List<Marker> mMap;
    private LatLng mPosition;
    private String mTitle;
    private String mSnippet;
    private boolean mVisible = true;
    private float mAlpha = 1.0f;
    private boolean mInfoWindowShown;

    public Marker(List<Marker> map, MarkerOptions options) {
        mMap = map;
        mPosition = options.mPosition;
        mTitle = options.mTitle;
        mSnippet = options.mSnippet;
    }

    public void remove() {
        mMap.remove(this);
        mInfoWindowShown = false;
    }

    /**
     * Does nothing on a hidden marker.
     */
    public void showInfoWindow() {
        if (mVisible) {
            for (Marker marker : mMap) {
                marker.mInfoWindowShown = false;
            }
            mInfoWindowShown = true;
        }
    }

    public boolean isInfoWindowShown() {
        return mInfoWindowShown;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public void setPosition(LatLng position) {
        mPosition = position;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getSnippet() {
        return mSnippet;
    }

    public void setSnippet(String snippet) {
        mSnippet = snippet;
    }

    public boolean isVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
        mInfoWindowShown &= visible;
    }

    public float getAlpha() {
        return mAlpha;
    }

    public void setAlpha(float alpha) {
        mAlpha = alpha;
    }
}
