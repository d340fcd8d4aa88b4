/*
 * Stand-in for the Play services location settings states
 * (com.google.android.gms.location.LocationSettingsStates): which providers of
 * android.location.LocationManager are present and switched on (no Bluetooth scanning here).
 */
package com.google.android.gms.location;

public final class LocationSettingsStates {
    private final boolean gpsUsable, networkLocationUsable, bleUsable, gpsPresent, networkLocationPresent, blePresent;

    LocationSettingsStates(boolean gpsUsable, boolean networkLocationUsable, boolean bleUsable,
                           boolean gpsPresent, boolean networkLocationPresent, boolean blePresent) {
        this.gpsUsable = gpsUsable;
        this.networkLocationUsable = networkLocationUsable;
        this.bleUsable = bleUsable;
        this.gpsPresent = gpsPresent;
        this.networkLocationPresent = networkLocationPresent;
        this.blePresent = blePresent;
    }

    public boolean isGpsUsable() { return gpsUsable; }
    public boolean isNetworkLocationUsable() { return networkLocationUsable; }
    public boolean isBleUsable() { return bleUsable; }
    public boolean isGpsPresent() { return gpsPresent; }
    public boolean isNetworkLocationPresent() { return networkLocationPresent; }
    public boolean isBlePresent() { return blePresent; }
}
