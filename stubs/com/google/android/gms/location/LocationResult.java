/*
 * Stand-in for the Play services location result (com.google.android.gms.location.LocationResult):
 * the fixes carried by a location-update broadcast. Besides the Play services extra it reads the
 * platform's LocationManager.KEY_LOCATION_CHANGED, which android.location.LocationManager puts on
 * the PendingIntent that FusedLocationProviderClient (this folder) registers with it.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LocationResult implements Parcelable {
    public static final String EXTRA_LOCATION_RESULT = "com.google.android.gms.location.EXTRA_LOCATION_RESULT";

    private final List<Location> locations;

    private LocationResult(List<Location> locations) {
        this.locations = locations;
    }

    public static LocationResult create(List<Location> locations) {
        return new LocationResult(locations == null ? Collections.<Location>emptyList() : new ArrayList<>(locations));
    }

    public static boolean hasResult(Intent intent) {
        return intent != null && (intent.hasExtra(EXTRA_LOCATION_RESULT) || intent.hasExtra(LocationManager.KEY_LOCATION_CHANGED));
    }

    public static LocationResult extractResult(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (intent.hasExtra(EXTRA_LOCATION_RESULT)) {
            return intent.getParcelableExtra(EXTRA_LOCATION_RESULT);
        }
        Location location = intent.getParcelableExtra(LocationManager.KEY_LOCATION_CHANGED);
        return location == null ? null : create(Collections.singletonList(location));
    }

    public Location getLastLocation() {
        return locations.isEmpty() ? null : locations.get(locations.size() - 1);
    }

    public List<Location> getLocations() {
        return locations;
    }

    @Override
    public String toString() {
        return "LocationResult" + locations;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeTypedList(locations);
    }

    public static final Creator<LocationResult> CREATOR = new Creator<LocationResult>() {
        @Override
        public LocationResult createFromParcel(Parcel in) {
            return new LocationResult(in.createTypedArrayList(Location.CREATOR));
        }

        @Override
        public LocationResult[] newArray(int size) {
            return new LocationResult[size];
        }
    };
}
