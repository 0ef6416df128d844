/*
 * Stand-in for Google Play services' map ready callback (stubs/, see README).
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
