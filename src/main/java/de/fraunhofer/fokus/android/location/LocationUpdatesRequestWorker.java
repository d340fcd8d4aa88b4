/*
 * Background work that refreshes the location update request. When the subclass reports location
 * as enabled, it stops the current updates for the subclass's receiver class and then requests
 * them again with the subclass's LocationRequest. The refresh is subscribed without waiting, so
 * doWork reports success before it finishes. When location is disabled, nothing is done and
 * success is still reported.
 */
package de.fraunhofer.fokus.android.location;

import app.feedback.AppCallbacks;
import app.feedback.LogConsumer;
import app.log.Log2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationRequest;

import io.reactivex.Completable;
import io.reactivex.Single;

public abstract class LocationUpdatesRequestWorker extends Worker {

    public LocationUpdatesRequestWorker(final Context context, final WorkerParameters params) {
        super(context, params);
    }

    @NonNull
    @Override
    public Result doWork() {
        Log2.root.info("refreshing location update request");
        final Context context = getApplicationContext();

        final LocationUpdatesManager locationManager = LocationUpdatesManager.getInstance(context);
        try {
            if( isLocationEnabled(context) ) {
                // stop the current location updates, then
                final Single<Boolean> stopUpdates = locationManager.stopUpdates(getReceiverClass());
                // onErrorComplete turns a failed stop into completion after it is logged, so the
                // new request is made even when stopping failed.
                final Completable stopCompletable = stopUpdates
                        .doOnSuccess(new AppCallbacks(5))
                        .doOnError(new LogConsumer(2))
                        .ignoreElement().onErrorComplete();
                // request them again
                final Single<Boolean> requestUpdates = locationManager
                        .requestUpdates(getLocationRequest(), getReceiverClass(), false);
                // delaySubscription holds off the new request until the stop has settled.
                final Single<Boolean> refresh = requestUpdates.delaySubscription(stopCompletable);
                refresh.subscribe(result -> Log2.root.info("refreshing location update request %s", result),
                        new AppCallbacks(6));
            }
            return Result.success();
        } catch (final SecurityException e) {
            // Only a SecurityException thrown while these chains are built fails the work; errors
            // from the asynchronous refresh go to the subscribe error callback.
            Log2.root.errorWithException(e, "refreshing location update request failed");
            return Result.failure();
        }
    }

    public abstract boolean isLocationEnabled(final Context context);

    public abstract Class<? extends LocationUpdatesBroadcastReceiver> getReceiverClass();

    public abstract LocationRequest getLocationRequest();
}
