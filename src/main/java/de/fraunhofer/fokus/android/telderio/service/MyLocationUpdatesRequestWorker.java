/*
 * Supplies the location-updates request worker with the receiver class and LocationRequest held in
 * LocationSettings.updateParams, and lets the feature flag decide whether location counts as
 * enabled; the work itself is done by the base class.
 */
package de.fraunhofer.fokus.android.telderio.service;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationRequest;

import de.fraunhofer.fokus.android.location.LocationUpdatesBroadcastReceiver;
import de.fraunhofer.fokus.android.location.LocationUpdatesRequestWorker;

import settings.FeatureFlags;
import settings.LocationSettings;

/**
 * Telderio request worker implementation, used to configure location updates
 * requests.
 */
public class MyLocationUpdatesRequestWorker extends LocationUpdatesRequestWorker {

    @Override
    public final Class<? extends LocationUpdatesBroadcastReceiver> getReceiverClass() {
        return LocationSettings.updateParams.locationReceiverClass;
    }

    @Override
    public final LocationRequest getLocationRequest() {
        return LocationSettings.updateParams.request;
    }

    public MyLocationUpdatesRequestWorker(final Context context, final WorkerParameters params) {
        super(context, params);
    }

    @Override
    public final ListenableWorker.Result doWork() {
    	return super.doWork();
    }

    @Override
    public final boolean isLocationEnabled(final Context context) {
    	// The receivers in this package read the same feature flag, so they and this worker follow
    	// one switch.
    	return FeatureFlags.get(context).value();
    }
}
