/*
 * Configures the network-updates receiver base class: the location receiver class and request come
 * from LocationSettings.updateParams, and the feature flag decides whether updates are requested.
 */
package de.fraunhofer.fokus.android.telderio.service;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.LocationRequest;

import de.fraunhofer.fokus.android.location.LocationUpdatesBroadcastReceiver;
import de.fraunhofer.fokus.android.location.NetworkUpdatesBroadcastReceiver;

import settings.FeatureFlags;
import settings.LocationSettings;

import java.util.concurrent.TimeUnit;

/**
 * Network updates broadcast receiver.
 */
public class MyNetworkUpdatesBroadcastReceiver extends NetworkUpdatesBroadcastReceiver {

    /**
     * Ten seconds, which is 10,000 ms.
     */
    public static final long delayMillis = TimeUnit.SECONDS.toMillis(10L);
    
    @Override
    public final Class<? extends LocationUpdatesBroadcastReceiver> getLocationReceiverClass() {
        return LocationSettings.updateParams.locationReceiverClass;
    }

    @Override
    public final LocationRequest getLocationRequest() {
        return LocationSettings.updateParams.request;
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {
        // use a minimum interval of ten seconds
        NetworkUpdatesBroadcastReceiver.minIntervalMillis = delayMillis;
    	// minIntervalMillis is a static field of the base class, so it is set before delegating
    	// and applies to every instance.
    	super.onReceive(context, intent);
    }

	@Override
    public final boolean shouldRequestUpdates(final Context context) {
	    return FeatureFlags.get(context).value();
	}
}
