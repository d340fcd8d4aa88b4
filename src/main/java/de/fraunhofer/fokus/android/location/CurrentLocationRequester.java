/*
 * Source of a Maybe that asks the manager's fused location client for one current fix at
 * balanced-power priority. Each subscription issues a new request, settled by the kind 0 success
 * and failure callbacks. A missing location permission surfaces as a SecurityException, which is
 * logged and emitted as an error.
 */
package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.location.Location;

import com.google.android.gms.location.CurrentLocationRequest;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import io.reactivex.MaybeEmitter;
import io.reactivex.MaybeOnSubscribe;

public class CurrentLocationRequester implements MaybeOnSubscribe<Object> {
    public final LocationUpdatesManager locationManager;
    public final int priority;

    public CurrentLocationRequester(final LocationUpdatesManager locationManager) {
        this.locationManager = locationManager;
        this.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    @Override
    public void subscribe(final MaybeEmitter<Object> emitter) {
        try {
            final FusedLocationProviderClient client = locationManager.client;
            // A cached fix up to 60 s old is good enough.
            final CurrentLocationRequest request = new CurrentLocationRequest.Builder()
                    .setPriority(priority).setMaxUpdateAgeMillis(60000L).build();
            // With a null cancellation token, nothing cancels the request when the subscriber
            // disposes; success is delivered on the main thread explicitly, and the failure
            // listener has no executor, so Tasks runs it on the main thread too.
            final Task<Location> task = client.getCurrentLocation(request, null);
            task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, new CurrentLocationCallback(0, emitter));
            task.addOnFailureListener(new CurrentLocationErrorCallback(0, emitter));
        }
        catch( final SecurityException exception ) {
            Log2.root.warnWithException(exception, "currentLocation");
            emitter.onError(exception);
        }
    }
}
