package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.app.Notification;
import android.content.Context;
import android.location.Location;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ForegroundInfo;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.scheduling.LocationHandler;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;

import io.reactivex.Completable;
import io.reactivex.Single;

import java.util.Map;

/**
 * Turns input Data into a Location or an AvailabilityFlag and processes it through toCompletable.
 * The constructor calls initialize before any subclass field initializers have run.
 */
public abstract class LocationUpdatesWorker extends Worker {

    public LocationUpdatesWorker(final Context context, final WorkerParameters params) {
        super(context, params);

        initialize(context);
    }

    @Override
    public void onStopped() {
        Log2.root.info("worker stopped");
    }

    @NonNull
    @Override
    public Result doWork() {
        // init variables
        Object data = null;

        // extract result and / or availability data
        try {
            final Data inputData = getInputData();
            // The "type" key picks the branch. Any other value, or none, leaves data null, and the
            // work succeeds with nothing processed.
            final boolean isLocationMessage = "location".equals(inputData.getString("type"));
            final Map<String, Object> inputDataMap = inputData.getKeyValueMap();
            final Context context = getApplicationContext();

            if( isLocationMessage ) {
                final Location location = new Location(inputData.getString("provider"));

                final Object latitude = inputDataMap.get("latitude");
                // A coordinate or time that is missing or of the wrong type falls back to 0.
                location.setLatitude(latitude instanceof Double ? (Double) latitude : 0.0D);
                final Object longitude = inputDataMap.get("longitude");
                location.setLongitude(longitude instanceof Double ? (Double) longitude : 0.0D);
                final Object time = inputDataMap.get("time");
                location.setTime(time instanceof Long ? (Long) time : 0L);

                // Accuracy is set only when it is present as a Float; otherwise the location has
                // no accuracy.
                if(null != inputDataMap.get("accuracy") && Float.class.isAssignableFrom(inputDataMap.get("accuracy").getClass())) {
                    final Object accuracy = inputDataMap.get("accuracy");
                    location.setAccuracy(accuracy instanceof Float ? (Float) accuracy : 0.0F);
                }

                data = location;

                // start foreground execution with a new notification unless it is already active
                if (!isForegroundActive()) {
                    // Both branches use notification id 1 for the foreground notification.
                    startForegroundNow();

                    setForegroundAsync(new ForegroundInfo(1, createNotification(context)));
                }
            } else if( "location_availability".equals(inputData.getString("type")) ) {
                final Object locationAvailability = inputDataMap.get("location_available");

                // A flag that is missing or not a Boolean counts as unavailable.
                data = new AvailabilityFlag(locationAvailability instanceof Boolean ? (Boolean) locationAvailability : false);

                if (!isForegroundActive()) {
                    startForegroundNow();

                    setForegroundAsync(new ForegroundInfo(1, createNotification(context)));
                }
            }

            // process data
            // The work waits for the processing, so WorkManager does not end it early.
            if( null != data ) {
                final Throwable error = toCompletable(data).blockingGet();
                if (error != null)
                    Log2.root.warnWithException(error, "handle %s: failed", data);
                else
                    Log2.root.debug("handle %s: complete", data);
            }

            return Result.success();
        } catch (final Throwable e) {
            Log2.root.infoWithException(e, "could not handle location update request");
            return Result.failure();
        }
    }

    /**
     * Accepts a Location, a LocationAvailability or an AvailabilityFlag. Anything else yields a
     * failing Completable with a RuntimeException naming the object.
     */
    public final Completable toCompletable(final Object locationOrAvailability) {
        if (locationOrAvailability instanceof Location) {
            return toLocationCompletable((Location) locationOrAvailability).doFinally(() -> Log2.root.debug("handleLocation: complete"));
        } else if (locationOrAvailability instanceof LocationAvailability) {
            return buildAvailabilityCompletable(((LocationAvailability) locationOrAvailability).isLocationAvailable());
        } else if (locationOrAvailability instanceof AvailabilityFlag) {
            return buildAvailabilityCompletable(((AvailabilityFlag) locationOrAvailability).available);
        } else {
            return Completable.error(new RuntimeException("unexpected object: " + locationOrAvailability + "; should have been a Location or a LocationAvailability"));
        }
    }

    public final Completable buildAvailabilityCompletable(final boolean available) {
        final Context context = getContext();

        final LocationUpdatesManager locationManager = LocationUpdatesManager.getInstance(context);

        final LocationRequest request = getLocationRequest();
        // The location settings are checked for the request; the answer is stored by a
        // LocationHandler. The answer is taken on the thread that delivers it, as doWork waits
        // for it and may itself run on the main thread.
        final Single<LocationServiceAvailability> availabilityCheck = Single.create(emitter ->
                LocationServices.getSettingsClient(locationManager.context)
                        .checkLocationSettings(new LocationSettingsRequest.Builder().addLocationRequest(request).build())
                        .addOnCompleteListener(Runnable::run, new AvailabilityCheckCallback(locationManager, emitter)));
        final Completable availabilityCompletable = availabilityCheck
                .doOnSuccess(result -> Log2.root.debug("locationServiceAvailability: %s", result))
                .flatMapCompletable(result -> Completable.fromAction(new LocationHandler(this, result)));

        // run the updates handling step first, then the availability step
        return getUpdateCompletable().andThen(availabilityCompletable).doFinally(() -> Log2.root.debug("handleLocationAvailability: complete"));
    }

    public abstract Context getContext();

    /**
     * Tells whether a foreground operation is already in progress.
     * @return true if a foreground operation is already in progress, false
     *      if the caller should trigger a foreground operation
     */
    public abstract boolean isForegroundActive() ;

    public abstract void startForegroundNow();

    public abstract Notification createNotification(Context appContext);

    public abstract void initialize(final Context context);

    public abstract Completable getRemoveCompletable();

    public abstract Completable getUpdateCompletable();

    public abstract Completable toLocationCompletable(final Location location) ;

    public abstract LocationRequest getLocationRequest();
}
