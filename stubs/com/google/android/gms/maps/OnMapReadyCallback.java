/*
 * Stand-in for the Google Maps SDK renderer (the real one is loaded from the Play services app,
 * which can't run here). Told once the map of a MapView exists.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
