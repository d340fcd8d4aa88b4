/*
 * Adapts the location-updates receiver base class to app settings: foreground state comes from the
 * SharedState flag, the need for network from the feature flag, and the lifecycle hooks are left
 * empty.
 */
package de.fraunhofer.fokus.android.telderio.service;

import android.content.Context;
import android.content.Intent;

import de.fraunhofer.fokus.android.location.LocationUpdatesBroadcastReceiver;
import de.fraunhofer.fokus.android.location.NetworkUpdatesBroadcastReceiver;

import settings.FeatureFlags;
import settings.LocationSettings;

import app.support.SharedState;

/**
 * Telderio location updates broadcast receiver.
 */
public class MyLocationUpdatesBroadcastReceiver extends LocationUpdatesBroadcastReceiver {

    @Override
    public final boolean isForeground() {
        final SharedState state = SharedState.getInstance();
        return state.enabled;
    }

    @Override
    public final Class<? extends NetworkUpdatesBroadcastReceiver> getNetworkReceiverClass() {
        // Always returns the receiver class from LocationSettings.updateParams.
        return LocationSettings.updateParams.networkReceiverClass;
    }

    @Override
    public final boolean isNetworkRequired() {
        // Reads the feature flag through the receiver's appContext; the request worker reads the
        // same flag for isLocationEnabled.
        return FeatureFlags.get(this.appContext).value();
    }

    @Override
    public final void onLocationAccepted() {
    }

    @Override
    public final void onUpdateStarting() {
    }

    @Override
    public final void initialize() {
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // Only delegates; all intent handling is done by the base class.
        super.onReceive(context, intent);
    }
}
