/*
 * Stand-in for the Play services location availability
 * (com.google.android.gms.location.LocationAvailability): whether fixes can currently be had.
 * Besides the Play services extra it reads the platform's LocationManager.KEY_PROVIDER_ENABLED,
 * which android.location.LocationManager puts on the registered PendingIntent when the provider is
 * switched on or off.
 */
package com.google.android.gms.location;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

public final class LocationAvailability implements Parcelable {
    public static final String EXTRA_LOCATION_AVAILABILITY = "com.google.android.gms.location.EXTRA_LOCATION_AVAILABILITY";

    private final boolean available;

    public LocationAvailability(boolean available) {
        this.available = available;
    }

    public static boolean hasLocationAvailability(Intent intent) {
        return intent != null && (intent.hasExtra(EXTRA_LOCATION_AVAILABILITY) || intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED));
    }

    public static LocationAvailability extractLocationAvailability(Intent intent) {
        if (intent == null) {
            return null;
        }
        if (intent.hasExtra(EXTRA_LOCATION_AVAILABILITY)) {
            return intent.getParcelableExtra(EXTRA_LOCATION_AVAILABILITY);
        }
        if (intent.hasExtra(LocationManager.KEY_PROVIDER_ENABLED)) {
            return new LocationAvailability(intent.getBooleanExtra(LocationManager.KEY_PROVIDER_ENABLED, false));
        }
        return null;
    }

    public boolean isLocationAvailable() {
        return available;
    }

    @Override
    public String toString() {
        return "LocationAvailability[isLocationAvailable: " + available + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Parcels only the flag as one int, unlike the Play services class, whose parcel carries
        // several status fields besides.
        out.writeInt(available ? 1 : 0);
    }

    public static final Creator<LocationAvailability> CREATOR = new Creator<LocationAvailability>() {
        @Override
        public LocationAvailability createFromParcel(Parcel in) {
            return new LocationAvailability(in.readInt() != 0);
        }

        @Override
        public LocationAvailability[] newArray(int size) {
            return new LocationAvailability[size];
        }
    };
}
