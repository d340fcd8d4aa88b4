/*
 * Concrete geofence receiver whose onGeofenceEvent only logs a warning and whose onAttached does
 * nothing.
 */
package de.fraunhofer.fokus.android.location;

import app.log.Log2;

public class GuardianAngelGeofenceReceiver extends GeofenceBroadcastReceiver {
    @Override
    public void onGeofenceEvent() {
        Log2.root.warn("handle: no location update broadcast receiver class specified");
    }

    @Override
    public void onAttached() {

    }
}
