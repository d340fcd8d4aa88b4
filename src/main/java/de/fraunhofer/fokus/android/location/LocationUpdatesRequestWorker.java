package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationRequest;

import io.reactivex.internal.observers.ConsumerSingleObserver;
import io.reactivex.internal.operators.single.SingleDelayWithCompletable;
import io.reactivex.internal.operators.single.SingleFlatMap;

import s7.p_2;

/**
 * Re-registers location updates: it stops the current ones for getReceiverClass, then requests
 * them again with getLocationRequest.
 */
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
            // When location is off nothing is requested again, yet the work still reports success.
            if( isLocationEnabled(context) ) {
                // stop the current location updates, then
                final e8.g_2 stopUpdates = locationManager.stopUpdates(getReceiverClass());
                final a8.e_2 stopCompletable = new a8.e_2(new a8.d<>(
                        new e8.b_2<>(new e8.c_2<>(stopUpdates, new g7.m_2(5)), new g7.j_2(2))));
                // request them again
                final SingleFlatMap requestUpdates = locationManager
                        .requestUpdates(getLocationRequest(), getReceiverClass(), false);
                // The new request is subscribed only after the stop completable finishes, so the
                // old registration is gone before the new one starts.
                final p_2 refresh = new SingleDelayWithCompletable<>(requestUpdates, stopCompletable);
                refresh.b(new ConsumerSingleObserver<>(new a7.b_2(5), new g7.m_2(6)));
            }
            return Result.success();
        } catch (final SecurityException e) {
            Log2.root.errorWithException(e, "refreshing location update request failed");
            return Result.failure();
        }
    }

    public abstract boolean isLocationEnabled(final Context context);

    public abstract Class<? extends LocationUpdatesBroadcastReceiver> getReceiverClass();

    public abstract LocationRequest getLocationRequest();
}
