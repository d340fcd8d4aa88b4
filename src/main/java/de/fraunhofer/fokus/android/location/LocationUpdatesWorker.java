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

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationRequest;

import io.reactivex.internal.observers.CallbackCompletableObserver;
import io.reactivex.internal.operators.completable.CompletableAndThenCompletable;
import io.reactivex.internal.operators.single.SingleCreate;
import io.reactivex.internal.operators.single.SingleToObservable;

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
                final Object locationAvailability = inputDataMap.get("location_availability");

                // A flag that is missing or not a Boolean counts as unavailable.
                data = new AvailabilityFlag(locationAvailability instanceof Boolean ? (Boolean) locationAvailability : false);

                if (!isForegroundActive()) {
                    startForegroundNow();

                    setForegroundAsync(new ForegroundInfo(1, createNotification(context)));
                }
            }

            // process data
            if( null != data )
                toCompletable(data).b(new CallbackCompletableObserver(new o0.d(9, data), new g7.k_2(1, data)));

            return Result.success();
        } catch (final Throwable e) {
            Log2.root.infoWithException(e, "could not handle location update request");
            return Result.failure();
        }
    }

    /**
     * Accepts a Location, a LocationAvailability or an AvailabilityFlag. Anything else yields an
     * a8.c_2 built with a RuntimeException naming the object.
     */
    public final s7.a_2 toCompletable(final Object locationOrAvailability) {
        if (locationOrAvailability instanceof Location) {
            return new a8.f_2(toLocationCompletable((Location) locationOrAvailability), new a7.b_2(15));
        } else if (locationOrAvailability instanceof LocationAvailability) {
            return buildAvailabilityCompletable(((LocationAvailability) locationOrAvailability).isLocationAvailable());
        } else if (locationOrAvailability instanceof AvailabilityFlag) {
            return buildAvailabilityCompletable(((AvailabilityFlag) locationOrAvailability).available);
        } else {
            return new a8.c_2(new RuntimeException("unexpected object: " + locationOrAvailability + "; should have been a Location or a LocationAvailability"));
        }
    }

    public final a8.f_2 buildAvailabilityCompletable(final boolean available) {
        final Context context = getContext();

        final LocationUpdatesManager locationManager = LocationUpdatesManager.getInstance(context);

        final LocationRequest request = getLocationRequest();
        final s7.p_2 availabilityCheck = new SingleCreate<>(new e7.c_2(locationManager, 6, request));
        // When availabilityCheck is a y7.a_2, its a() supplies the observable; otherwise the
        // single is wrapped.
        final s7.k_2 availabilityUpdates = availabilityCheck instanceof y7.a_2
                ? ((y7.a_2) availabilityCheck).a()
                : new SingleToObservable<>(availabilityCheck);
        final d8.k_2 availabilityCompletable = new d8.k_2<>(
                new d8.h_2<>(availabilityUpdates, new o0.d(10, this)).f(new g7.k_2(13, this)));

        // run the updates handling step first, then the availability step
        return new a8.f_2(new CompletableAndThenCompletable(getUpdateCompletable(), availabilityCompletable), new a7.b_2(16));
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

    public abstract a8.f_2 getRemoveCompletable();

    public abstract a8.f_2 getUpdateCompletable();

    public abstract a8.f_2 toLocationCompletable(final Location location) ;

    public abstract LocationRequest getLocationRequest();
}
