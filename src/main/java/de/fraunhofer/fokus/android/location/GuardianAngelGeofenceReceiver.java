package de.fraunhofer.fokus.android.location;

public class GuardianAngelGeofenceReceiver extends GeofenceBroadcastReceiver {
    /**
     * Only logs a message; no receiver class is named for these events.
     */
    @Override
    public void onGeofenceEvent() {
        ba.a_2.a.m("handle: no location update broadcast receiver class specified");
    }

    @Override
    public void onAttached() {

    }
}
