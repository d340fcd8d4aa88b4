package de.fraunhofer.fokus.android.telderio.geo;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Polygon;

import java.util.Arrays;
import java.util.List;

import app.log.Log2;

/**
 * Provides methods for geo objects and operations.
 */
public final class GeoUtils {

    // Fixed angular distance (in radians) between a location and its computed destination
    private static final double ANGULAR_DISTANCE = 0.00031383391181292184;

    /**
     * Computes the point at a fixed angular distance from the location in the given bearing.
     *
     * @param location the start location
     * @param bearing  the bearing in radians
     * @return the destination point
     */
    public static LatLng destination(final LatLng location, final double bearing) {
        // The location is in degrees and the bearing in radians; the spherical destination formula
        // works in radians throughout.
        final double lat1 = Math.toRadians(location.latitude);
        final double lon1 = Math.toRadians(location.longitude);
        final double newLat = Math.asin(Math.cos(bearing) * (Math.sin(ANGULAR_DISTANCE) * Math.cos(lat1))
                + Math.cos(ANGULAR_DISTANCE) * Math.sin(lat1));
        // Adding π, taking the remainder by 2π and subtracting π wraps longitudes that pass 180°.
        // For example, a raw result of π+0.001 becomes 0.001−π.
        final double newLon = (Math.atan2(Math.cos(lat1) * (Math.sin(ANGULAR_DISTANCE) * Math.sin(bearing)),
                Math.cos(ANGULAR_DISTANCE) - Math.sin(newLat) * Math.sin(lat1)) + lon1 + Math.PI) % (2 * Math.PI) - Math.PI;
        return new LatLng(Math.toDegrees(newLat), Math.toDegrees(newLon));
    }

    /**
     * Checks if any of the specified bounds intersects the other bounds.
     *
     * @param bounds  the bounds to check
     * @param others  other bounds
     * @return true if the bounds intersects any of the other boundaries
     */
    public static boolean overlapsAny(final LatLngBounds bounds, final LatLngBounds[] others) {
        Log2.root.verbose("overlap (%s, %s)", bounds, Arrays.toString(others));
        for (final LatLngBounds other : others) {
            Log2.root.verbose("overlap( " + bounds + ", " + other + " )");
            // Two boxes overlap unless one lies wholly east, west, north or south of the other.
            // The strict comparisons make boxes that share only an edge count as overlapping. An
            // empty others array gives false.
            final boolean overlaps = !(other.southwest.longitude > bounds.northeast.longitude ||
                    other.northeast.longitude < bounds.southwest.longitude ||
                    other.northeast.latitude < bounds.southwest.latitude ||
                    other.southwest.latitude > bounds.northeast.latitude);
            Log2.root.verbose("overlap: " + overlaps);
            if (overlaps) {
                Log2.root.verbose("overlap: true");
                return true;
            }
        }
        Log2.root.verbose("overlap: false");
        return false;
    }

    /**
     * Point in polygon test.
     *
     * @param position the point's position
     * @param polygon  the polygon
     * @return true if the point position is inside the outline
     */
    public static boolean isInsideOutline(final LatLng position, final GeoJson.LineString polygon) {
        boolean inside = false;
        final int size = polygon.size();
        // The names are swapped: here x is latitude (the LineString's Y) and y is longitude,
        // matching testX and testY.
        final float[] xCoords = polygon.getYCoords();
        final float[] yCoords = polygon.getXCoords();
        final double testX = position.latitude;
        final double testY = position.longitude;
        // Even-odd ray test: each edge the ray crosses flips the result. j starts at the last
        // vertex, so the closing edge is included. An empty ring gives false.
        for (int i = 0, j = size - 1; i < size; j = i++) {
            // The first condition requires the edge's endpoints to lie on opposite sides of testX.
            // This keeps the divisor below from ever being zero and skips edges of constant
            // latitude.
            if (((xCoords[i] > testX) != (xCoords[j] > testX)) &&
                    (testY < ((double) yCoords[j] - yCoords[i]) * (testX - xCoords[i]) / ((double) xCoords[j] - xCoords[i]) + yCoords[i])) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Point in polygon test.
     *
     * @param position the point's position
     * @param polygon  the polygon
     * @return true if the point position is inside the polygon
     */
    public static boolean isInsideMultiPolygon(final LatLng position, final GeoJson.MultiPolygon polygon) {
        boolean insidePolygon = false;
        // The bounding box rejects points cheaply before any ring is walked. The loop stops at the
        // first polygon that contains the point.
        if (polygon.getBounds().contains(position)) {
            final List<GeoJson.Polygon> polygons = polygon.getPolygons();
            int n = 0;
            while (!insidePolygon && n < polygons.size()) {
                final GeoJson.Polygon currentPolygon = polygons.get(n);
                insidePolygon = isInsidePolygon(position, currentPolygon);
                n++;
            }
        }
        return insidePolygon;
    }

    /**
     * Point in polygon test.
     *
     * @param position the point's position
     * @param polygon  the polygon
     * @return true if the point position is inside the polygon
     */
    public static boolean isInsidePolygon(final LatLng position, final GeoJson.Polygon polygon) {
        boolean insidePolygon = false;
        if (polygon.getBounds().contains(position)) {
            // Inside means inside the outline and outside every hole. A null hole list counts as
            // no holes.
            insidePolygon = isInsideOutline(position, polygon.getOutline());
            if (insidePolygon) {
                final List<GeoJson.LineString> holes = polygon.getHoles();
                if (holes != null) {
                    int n = 0;
                    while (insidePolygon && n < holes.size()) {
                        final GeoJson.LineString currentHole = holes.get(n);
                        insidePolygon = !isInsideOutline(position, currentHole);
                        n++;
                    }
                }
            }
        }
        return insidePolygon;
    }

    /**
     * Point in polygon test.
     *
     * @param point  the point's position
     * @param geometry  the geometry
     * @return true if the point position is inside the polygon
     */
    public static boolean containsPoint(final LatLng point, final Object geometry) {
        boolean inside;
        if (geometry instanceof LatLng) {
            final LatLng position = (LatLng) geometry;
            // A point geometry contains only an exactly equal position.
            inside = point.equals(position);
        } else if (geometry instanceof GeoJson.Polygon) {
            final GeoJson.Polygon polygon = (GeoJson.Polygon) geometry;
            inside = GeoUtils.isInsidePolygon(point, polygon);
        } else if (geometry instanceof GeoJson.MultiPolygon) {
            final GeoJson.MultiPolygon multiPolygon = (GeoJson.MultiPolygon) geometry;
            inside = GeoUtils.isInsideMultiPolygon(point, multiPolygon);
        } else if (geometry instanceof Polygon) {
            final Polygon polygon = (Polygon) geometry;
            inside = false;
            final LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
            final List<LatLng> points = polygon.getPoints();
            for (final LatLng position : points) {
                boundsBuilder.include(position);
            }
            // The box around the polygon's points rejects a point before the ring and hole tests
            // run.
            if (boundsBuilder.build().contains(point)) {
                inside = GeoUtils.isInsideRing(point, polygon.getPoints());
                if (inside) {
                    final List<List<LatLng>> listHoles = polygon.getHoles();
                    if (listHoles != null) {
                        int holeIndex = 0;
                        while (inside && holeIndex < listHoles.size()) {
                            final List<LatLng> listHole = listHoles.get(holeIndex);
                            inside = !isInsideRing(point, listHole);
                            holeIndex++;
                        }
                    }
                }
            }
        } else if (geometry instanceof List) {
            final List<?> listPoints = (List<?>) geometry;
            // Only the first element decides the list type. An empty list fails here with an
            // IndexOutOfBoundsException.
            final Object firstElement = listPoints.get(0);
            if (firstElement instanceof LatLng) {
                final List<LatLng> listPolygon = (List<LatLng>) geometry;
                inside = GeoUtils.isInsideRing(point, listPolygon);
            } else {
                throw new RuntimeException("pointInPolygon: unknown geometry type " + geometry.getClass().getName());
            }
        } else {
            // A null geometry matches no branch and fails with a NullPointerException on getClass.
            throw new RuntimeException("pointInPolygon: unknown geometry type " + geometry.getClass().getName());
        }
        return inside;
    }

    /**
     * Even-odd ray test on a ring of LatLng, using the same rule as isInsideOutline. The ring need
     * not repeat its first point, because the edge from the last point back to the first is always
     * tested.
     */
    public static boolean isInsideRing(final LatLng point, final List<LatLng> listPolygon) {
        boolean inside = false;
        final int size = listPolygon.size();
        for (int i = 0, j = size - 1; i < size; j = i++) {
            final LatLng latLng1 = listPolygon.get(i);
            final LatLng latLng2 = listPolygon.get(j);
            if (((latLng1.latitude > point.latitude) != (latLng2.latitude > point.latitude)) &&
                    (point.longitude < (latLng2.longitude - latLng1.longitude) * (point.latitude - latLng1.latitude) / (latLng2.latitude - latLng1.latitude) + latLng1.longitude)) {
                inside = !inside;
            }
        }
        return inside;
    }

    /**
     * Scales and shifts the polygon's outline and holes.
     */
    public static void shiftPolygon(final GeoJson.Polygon polygon, final float deltaX, final float deltaY) {
        // Writes into the arrays returned by the getters. For example, x=100 with deltaX=2 gives
        // 2.25, and y=100 with deltaY=1 gives 0.85; the negative factor flips the Y axis.
        final GeoJson.LineString lineString = polygon.getOutline();
        final float[] lineXCoords = lineString.getXCoords();
        final float[] lineYCoords = lineString.getYCoords();
        for (int i = 0; i < lineXCoords.length; i++) {
            lineXCoords[i] = (lineXCoords[i] * 0.0025f) + deltaX;
            lineYCoords[i] = (lineYCoords[i] * -0.0015f) + deltaY;
        }
        polygon.setOutline(lineString);
        final List<GeoJson.LineString> polygonHoles = polygon.getHoles();
        // Holes are scaled the same way. Unlike isInsidePolygon, this expects a non-null hole
        // list.
        for (final GeoJson.LineString hole : polygonHoles) {
            final float[] holeXCoords = hole.getXCoords();
            final float[] holeYCoords = hole.getYCoords();
            for (int i = 0; i < holeXCoords.length; i++) {
                holeXCoords[i] = (holeXCoords[i] * 0.0025f) + deltaX;
                holeYCoords[i] = (holeYCoords[i] * -0.0015f) + deltaY;
            }
        }
    }
}
