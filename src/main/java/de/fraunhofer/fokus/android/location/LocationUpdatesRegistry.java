/*
 * Starts location updates for the app from the global LocationSettings. setupLocationUpdates first
 * registers the configured LocationUpdatesBroadcastReceiver for local broadcasts with the update
 * action. It then has the LocationUpdatesManager request updates with the configured request and
 * receiver class, and on success runs a MultiCallback with the manager and the settings. A
 * receiver that cannot be registered is only logged, so the request still goes ahead.
 */
package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.content.Context;
import android.content.IntentFilter;

import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.telderio.handlers.MultiCallback;

import io.reactivex.Single;

import settings.LocationSettings;

/**
 * Setup of location updates requests.
 */
public final class LocationUpdatesRegistry
{
    public static LocationUpdatesRegistry instance;

    public final Context context;

    public LocationUpdatesRegistry(@NonNull final Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Lazily creates one shared registry. It is synchronized so concurrent first calls build only
     * one, and later contexts are ignored because the first one's application context is kept.
     */
    public synchronized static LocationUpdatesRegistry getInstance(@NonNull final Context context) {
        if (null == instance) {
            instance = new LocationUpdatesRegistry(context);
        }
        return instance;
    }

    public Single<Boolean> setupLocationUpdates() {
        final LocationSettings config = LocationSettings.INSTANCE;

        {
            // register the location updates receiver for local broadcasts
            final Context context = this.context;
            final IntentFilter filter = new IntentFilter();
            filter.addAction("rxlocation:update:action");

            final Class<? extends LocationUpdatesBroadcastReceiver> broadcastReceiverClass = LocationSettings.updateParams.locationReceiverClass;
            try {
                Log2.root.debug("setup: trying to register a broadcast receiver of type %s", broadcastReceiverClass.getName());
                // newInstance needs a public no-argument constructor, and each call of
                // setupLocationUpdates registers one more receiver instance for the same action.
                LocalBroadcastManager.getInstance(context)
                        .registerReceiver(broadcastReceiverClass.newInstance(), filter);
            }
            catch (final Throwable exception) {
                Log2.root.warnWithException(exception,
                        "setup: could not register broadcast receiver of type %s", broadcastReceiverClass.getName());
            }
        }

        final LocationUpdatesManager locationManager = LocationUpdatesManager.getInstance(this.context);
        final LocationUpdatesManager.UpdateParams params = LocationSettings.updateParams;
        config.prepare();
        final Single<Boolean> requestUpdates = locationManager
                .requestUpdates(params.request, params.locationReceiverClass, false);
        return requestUpdates.doOnSuccess(new MultiCallback(locationManager, 2, config));
    }

    /**
     * Read-only view of the receiver and worker classes, the priority and the intervals that a
     * location updates setup needs.
     */
    public interface LocationUpdatesConfig {

        Class<? extends NetworkUpdatesBroadcastReceiver> getReceiverClass();

        Class<? extends LocationUpdatesRequestWorker> getWorkerClass();

        int getPriority();

        long getUpdateIntervalMillis();

        long getFastestIntervalMillis();

        long getMaxWaitMillis();
    }
}
