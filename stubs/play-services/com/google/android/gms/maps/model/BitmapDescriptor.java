/*
 * Stand-in for Google Play services' marker icon (stubs/, see README): the default marker in a hue.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
    public final float hue;

    BitmapDescriptor(float hue) {
        this.hue = hue;
    }
}
