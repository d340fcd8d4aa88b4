/*
 * Stand-in for the Google Maps model class of the same name (the Maps SDK needs the Play services
 * renderer, which can't run here): a polygon shown on a map, its outline and its holes.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;

    public Polygon(List<LatLng> points, List<List<LatLng>> holes) {
        this.points = points;
        this.holes = holes;
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public List<List<LatLng>> getHoles() {
        return holes;
    }
}
