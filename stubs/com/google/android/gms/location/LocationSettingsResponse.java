/*
 * Stand-in for the Play services location settings answer
 * (com.google.android.gms.location.LocationSettingsResponse), built by SettingsClient (this folder).
 */
package com.google.android.gms.location;

public class LocationSettingsResponse {
    private final LocationSettingsStates states;

    LocationSettingsResponse(LocationSettingsStates states) {
        this.states = states;
    }

    public LocationSettingsStates getLocationSettingsStates() {
        return states;
    }
}
