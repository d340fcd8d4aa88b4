/*
 * Converts between a Location and a JsonLocation; toJson writes placeholders for missing values,
 * and fromJson then skips them.
 */
package de.fraunhofer.fokus.android.location;

import android.location.Location;

import androidx.annotation.NonNull;

/**
 * A JSON adapter for Location objects.
 */
public class LocationJsonAdapter {

    public static final class JsonLocation {
        public long time;
        public double[] coordinates; // longitude, latitude, altitude, errorMeters
    }

    public Location fromJson(final JsonLocation jsonLocation) {
        // The JSON form keeps no provider, so rebuilt locations carry the fixed name
        // unknown-provider.
        final Location location = new Location("unknown-provider");
        location.setLongitude(jsonLocation.coordinates[0]);
        location.setLatitude(jsonLocation.coordinates[1]);
        // Only positive altitude and accuracy are applied, so toJson's placeholders of 0 and -1
        // stay unset. A real altitude of 0 or below is dropped the same way, and an array shorter
        // than four entries throws ArrayIndexOutOfBoundsException.
        if( jsonLocation.coordinates[2] > 0.0D )
            location.setAltitude(jsonLocation.coordinates[2]);
        if( jsonLocation.coordinates[3] > 0.0D )
            location.setAccuracy((float) jsonLocation.coordinates[3]);
        location.setTime(jsonLocation.time);

        return location;
    }

    @NonNull
    public JsonLocation toJson(@NonNull final Location location) {
        final JsonLocation jsonLocation = new JsonLocation();
        jsonLocation.time = location.getTime();
        jsonLocation.coordinates = new double[] {
                location.getLongitude(),
                location.getLatitude(),
                location.hasAltitude() ? location.getAltitude() : 0.0D,
                location.hasAccuracy() ? (double) location.getAccuracy() : -1.0D
        };
        return jsonLocation;
    }
}
