/*
 * Sets up location updates after a device boot or after this app's package is replaced. setup
 * first checks location permissions, then reads the feature flag and, only when it is on, asks
 * LocationUpdatesRegistry to set up updates; the chain runs on the io scheduler and its result or
 * error is only logged. On package replacement a preference flag is also stored.
 */
package de.fraunhofer.fokus.android.telderio.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import de.fraunhofer.fokus.android.location.LocationUpdatesRegistry;

import app.log.Log2;

import app.support.DeviceInfo;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import settings.FeatureFlags;
import settings.FeatureFlags.FeatureSingle;

public class SetupGuardianAngelBroadcastReceiver extends BroadcastReceiver {

    public static final int initialFlag = 0;

    public static void setup(final Context context) {

        // only proceed if location permissions are granted
        if (DeviceInfo.hasLocationPermissions(context)) {

            final FeatureSingle featureSingle = FeatureFlags.get(context);
            // With the flag on, location updates are set up; otherwise nothing is requested.
            final Function<Boolean, Single<Boolean>> task = enabled -> enabled
                    ? LocationUpdatesRegistry.getInstance(context).setupLocationUpdates()
                    : Single.just(Boolean.FALSE);
            // A FALSE result from a disabled flag is logged the same way as a successful request,
            // since the callback only looks at the error.
            final Single<Boolean> flatMap = featureSingle.flatMap(task);
            final Scheduler io = Schedulers.io();
            // Both the work and the logging callback run on io threads, and subscribe returns at
            // once, so setup does not block onReceive.
            final Single<Boolean> scheduled = flatMap.subscribeOn(io).observeOn(io);
            final BiConsumer<Boolean, Throwable> callback = (result, error) -> {
                if (error != null) {
                    Log2.root.warnWithException(error, "initService: could not request location updates");
                } else {
                    Log2.root.info("initService: requested location updates");
                }
            };
            scheduled.subscribe(callback);
        }
    }

    @Override
    public final void onReceive(final Context context, final Intent intent) {

        // Intents without an action are ignored.
        if (intent.getAction() != null) {

			if (intent.getAction().equals(Intent.ACTION_BOOT_COMPLETED)) {

                Log2.root.info("ACTION_BOOT_COMPLETED received");

                SetupGuardianAngelBroadcastReceiver.setup(context);

            } else if (intent.getAction().equals(Intent.ACTION_MY_PACKAGE_REPLACED)) {

                Log2.root.info("ACTION_MY_PACKAGE_REPLACED received");

                SetupGuardianAngelBroadcastReceiver.setup(context);

                // remember that the package has been replaced
                Log2.root.debug("storing package replaced flag");
                // Written with apply, so the flag is stored asynchronously; any reader must use
                // the same file name and key.
                final SharedPreferences prefs = context.getSharedPreferences("kwrn:pref:id:flags", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("kwrn:pref:key:package:replaced", true);
                editor.apply();
            }
        }

    }// end of: onReceive
}
