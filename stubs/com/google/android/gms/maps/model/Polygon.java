/*
 * Stand-in for the Google Maps model class of the same name (the Maps SDK needs the Play services
 * renderer, which can't run here): a polygon shown on a map, its outline and its holes.
 */
package com.google.android.gms.maps.model;

import java.util.List;

public final class Polygon {
    private final List<LatLng> points;
    private final List<List<LatLng>> holes;
    private List<Polygon> owner;
    private int fillColor;
    private int strokeColor;
    private float zIndex;

    public Polygon(List<LatLng> points, List<List<LatLng>> holes) {
        this.points = points;
        this.holes = holes;
    }

    /** A polygon added to a map (the owner list); remove() takes it off again. */
    public Polygon(PolygonOptions options, List<Polygon> owner) {
        this(options.getPoints(), options.getHoles());
        this.owner = owner;
        fillColor = options.getFillColor();
        strokeColor = options.getStrokeColor();
        zIndex = options.getZIndex();
    }

    public int getFillColor() {
        return fillColor;
    }

    public int getStrokeColor() {
        return strokeColor;
    }

    public float getZIndex() {
        return zIndex;
    }

    public void remove() {
        if (owner != null) {
            owner.remove(this);
        }
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public List<List<LatLng>> getHoles() {
        return holes;
    }
}
