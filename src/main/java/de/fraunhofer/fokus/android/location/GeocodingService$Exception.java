package de.fraunhofer.fokus.android.location;

/**
 * An exception from the geocoding service.
 */
public class GeocodingService$Exception extends Exception {
}
