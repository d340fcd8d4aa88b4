/*
 * Contract with two sides: getGeometry feeds the alert fetch, and matches tests one stored alert
 * geometry with its spatial value and strict flag.
 */
package app.geo;

/**
 * Restricts alerts to a geometry: the alert fetch asks for its geometry, the database asks whether
 * an alert's geometry with its spatial restriction matches.
 */
public interface GeometryMatcher {
    Object getGeometry();

    boolean matches(Object geometry, String spatial, boolean strict);
}
