package de.fraunhofer.fokus.android.telderio.service;

import app.task.TaskCallback;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import feature.FeatureSingle;

import app.feedback.SubscriptionTask;

import handlers.FeatureFlags;

import app.log.Log2;

import app.support.DeviceInfo;

import io.reactivex.Scheduler;
import io.reactivex.Single;
import io.reactivex.internal.observers.BiConsumerSingleObserver;
import io.reactivex.internal.operators.single.SingleFlatMap;

import scheduling.SchedulerPool;

/**
 * Re-runs the location subscription setup after a device boot and after an app update.
 */
public class SetupGuardianAngelBroadcastReceiver extends BroadcastReceiver {

    public static final int initialFlag = 0;

    /**
     * Does nothing without location permissions. Otherwise it reads the feature flag and feeds it
     * into the subscription task.
     */
    public static void setup(final Context context) {

        // only proceed if location permissions are granted
        if (DeviceInfo.hasLocationPermissions(context)) {

            final FeatureSingle featureSingle = FeatureFlags.get(context);
            final SubscriptionTask task = new SubscriptionTask(8, context);
            final Single flatMap = new SingleFlatMap<>(featureSingle, task);
            final Scheduler io = SchedulerPool.io;
            // Both the subscription and the result handling run on the io pool, so onReceive
            // returns without waiting for them.
            final Single scheduled = flatMap.subscribeOn(io).observeOn(io);
            final TaskCallback callback = new TaskCallback(13);
            scheduled.subscribe(new BiConsumerSingleObserver<>(callback));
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
                // The flag is written after setup has been started. apply() persists it
                // asynchronously.
                final SharedPreferences prefs = context.getSharedPreferences("kwrn:pref:id:flags", Context.MODE_PRIVATE);
                final SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("kwrn:pref:key:package:replaced", true);
                editor.apply();
            }
        }

    }// end of: onReceive
}
