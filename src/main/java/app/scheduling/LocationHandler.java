/*
 * Bundles four location tasks behind one pair of constructor fields: a Single body that stops
 * location updates for a PendingIntent, a mapping function that writes a location into the
 * device's first subscription, a Completable body that randomly shifts a location in place, and an
 * Action that records location service availability. Each method casts owner and other to its own
 * types, so an instance works only with the method that matches the objects it was built with; any
 * other call throws ClassCastException.
 */
package app.scheduling;

import app.log.Log2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import app.telderio.handlers.LocationHelper;
import app.telderio.handlers.RequestCallback;

import profile.ProfileManager;

import app.support.DeviceInfo;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskExecutors;

import de.fraunhofer.fokus.android.location.BooleanResultCallback;
import de.fraunhofer.fokus.android.location.LocationDefaults;
import de.fraunhofer.fokus.android.location.LocationServiceAvailability;
import de.fraunhofer.fokus.android.location.LocationUpdatesWorker;
import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import io.reactivex.Completable;
import io.reactivex.CompletableEmitter;
import io.reactivex.CompletableOnSubscribe;
import io.reactivex.Maybe;
import io.reactivex.Scheduler;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.SingleSource;
import io.reactivex.functions.Action;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

public final class LocationHandler implements SingleOnSubscribe<Boolean>, CompletableOnSubscribe, Function<Object, SingleSource<Boolean>>, Action {

    /**
     * Holds the location client, the helper, the location defaults or the worker, depending on
     * which method the instance serves.
     */
    public final Object owner;

    public final Object other;

    public LocationHandler(Object owner, Object other) {
        this.owner = owner;
        this.other = other;
    }

    /**
     * Emits true once removal succeeds, with the listener running on the main thread executor;
     * failures go to a BooleanResultCallback that wraps the same emitter.
     */
    @Override
    public final void subscribe(SingleEmitter<Boolean> observer) {
        FusedLocationProviderClient client = (FusedLocationProviderClient) this.owner;
        PendingIntent pendingIntent = (PendingIntent) this.other;
        Log2.root.info("removeLocationUpdates: removing");
        Task<Void> task = client.removeLocationUpdates(pendingIntent);
        task.addOnSuccessListener(TaskExecutors.MAIN_THREAD, result -> observer.onSuccess(Boolean.TRUE));
        task.addOnFailureListener(new BooleanResultCallback(observer));
    }

    /**
     * Builds the work rather than running it: the network check happens now, but the device load
     * and the subscription update run only when the returned Single is subscribed, on the io
     * scheduler. The Single emits true both after an update and when there is no subscription, and
     * it fails when there was no network.
     */
    @Override
    public final SingleSource<Boolean> apply(Object arg) {
        int h = LocationHelper.MAX_RETRIES;
        LocationHelper helper = (LocationHelper) this.owner;
        Location location  = (Location) this.other;

        // The log label falls back to "no txn" when the location, its extras bundle or the
        // TRANSACTION_ID entry is missing.
        String id = "no txn";
        if (location != null) {
            if (location.getExtras() != null) {
                id = location.getExtras().getString("TRANSACTION_ID", "no txn");
            }
        }
        Object[] args = {id, location};
        Log2.root.info("updateSubscription %s: for %s", args);

        Boolean networkConnected = (Boolean) arg;
        Maybe<Subscription> mapped;
        Maybe<Subscription> source;
        Context context = helper.context;
        ProfileManager profileManager = helper.settings;
        if (DeviceInfo.isNetworkConnected(context)) {
            ProfileManager instance = ProfileManager.getInstance(context);

             // Emits the guardian angel subscription, or completes when the device has none.
             source = Maybe.create(emitter -> {
                 Device device = instance.loadDevice();
                 // Only entry 0 of group 0 is used; a device without one completes the Maybe
                 // empty, so the mapping and callback steps are skipped.
                 if (device != null && device.getSubscriptionCount(0) > 0) {
                     emitter.onSuccess(device.getSubscription(0, 0));
                 } else {
                     emitter.onComplete();
                 }
             });
        }
        else {
            // Offline, the chain fails at once instead of completing empty, so the subscriber gets
            // an error rather than true.
            source = Maybe.error(new Exception("no network"));
        }

        // Kind 2 of TaskAdapter copies the location's latitude and longitude into the subscription
        // and passes it on.
        mapped = source.map(new TaskAdapter(id, 2, location));

        Maybe<Subscription> fallback = mapped.doOnSuccess(new RequestCallback(context, 0, profileManager));

        Completable completable = fallback.ignoreElement();

        Scheduler scheduler = Schedulers.io();
        if (scheduler != null) {
            Completable subscribeOn = completable.subscribeOn(scheduler);
            Boolean bool = Boolean.TRUE;
            if (bool != null) {
                return subscribeOn.toSingleDefault(bool);
            }
            throw new NullPointerException("completionValue is null");
        }
        throw new NullPointerException("scheduler is null");

    }

    /**
     * Leaves the location untouched while the stored millisecond timestamp plus
     * fastestIntervalMillis is still ahead of the current time, or when minDistanceMeters is 0;
     * the emitter completes in every case that does not throw.
     */
    @Override
    public final void subscribe(CompletableEmitter emitter) {
        LocationDefaults defaults = (LocationDefaults) this.owner;
        Location location = (Location) this.other;
        defaults.getClass();
        Log2.Broadcast log = Log2.root;
        log.debug("handle: start");
        // The preferences are opened on first use and then cached on the defaults object.
        if (defaults.preferences == null) {
            defaults.preferences = defaults.context.getSharedPreferences("rxlocation:service:guardian_angel", 0);
        }
        SharedPreferences sharedPreferences = defaults.preferences;
        if (sharedPreferences.getLong("obf:suspension:started", 0L) + defaults.fastestIntervalMillis > System.currentTimeMillis() || defaults.minDistanceMeters == 0.0f) {
        } else {
            log.debug("obfuscate: %s", location);
            // The shift radius is the target distance minus the fix's own accuracy: with
            // minDistanceMeters 500 and accuracy 20 the shift is up to 480 meters and the reported
            // accuracy becomes 500. A fix already coarser than the target keeps its coordinates
            // but is still flagged.
            float accuracyMeters = defaults.minDistanceMeters - location.getAccuracy();
            log.debug("obfuscate: using actual obfuscation radius %f", accuracyMeters);
            if (accuracyMeters > 0.0f) {
                // Move the location by a random distance in a random direction on the earth's sphere.
                double distance = Math.random() * accuracyMeters;
                double bearing = (Math.random() * 6.283185307179586d) % 6.283185307179586d;
                double longitude = location.getLongitude();
                double latitude = Math.toRadians(location.getLatitude());
                double longitude2 = Math.toRadians(longitude);
                // Destination-point formula on a sphere: the random distance becomes an angle, and
                // the new latitude and longitude follow from the start point and the bearing, all
                // in radians.
                double angularDistance = distance / 6372797.6d;
                double asin = Math.asin((Math.sin(latitude) * Math.cos(angularDistance)) + (Math.cos(latitude) * Math.sin(angularDistance) * Math.cos(bearing)));
                double atan2 = (longitude2 + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(latitude), Math.cos(angularDistance) - (Math.sin(latitude) * Math.sin(asin)))) % 6.283185307179586d;
                // Longitudes above pi are moved down by whole turns; for example, 4 rad becomes 4
                // minus 2 pi, about -2.28 rad or -130.8 degrees, before both values are converted
                // to degrees.
                double[] coordinates = {Math.toDegrees(atan2 - ((atan2 > 3.141592653589793d ? 1 : (atan2 == 3.141592653589793d ? 0 : -1)) > 0 ? (Math.floor((atan2 - 3.141592653589793d) / 6.283185307179586d) + 1.0d) * 6.283185307179586d : 0.0d)), Math.toDegrees(asin)};
                location.setLongitude(coordinates[0]);
                location.setLatitude(coordinates[1]);
                location.setAccuracy(defaults.minDistanceMeters);
            }
            // The flag is written into the extras bundle, which is created first when the location
            // has none.
            Bundle extras = location.getExtras();
            if (extras == null) {
                extras = new Bundle();
                location.setExtras(extras);
            }
            extras.putBoolean("obfuscated", true);
            log.debug("obfuscate: returning %s", location);
        }
        log.debug("handle: complete");
        emitter.onComplete();
    }

    @Override
    public final void run() {
        // Stores 1 when the service is available and -1 otherwise in the LocationUpdatesWorker
        // preferences; apply() saves the value without blocking the caller.
        LocationUpdatesWorker worker = (LocationUpdatesWorker) this.owner;
        LocationServiceAvailability availability = (LocationServiceAvailability) this.other;
        Context applicationContext = worker.getApplicationContext();
        SharedPreferences.Editor edit = applicationContext.getSharedPreferences("LocationUpdatesWorker", 0).edit();
        edit.putInt("locationserviceavailability", availability.available ? 1 : -1).apply();
    }
}
