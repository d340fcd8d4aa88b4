package app.scheduling;

import app.log.Log2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import app.feedback.SubscriptionTask;

import app.telderio.handlers.LocationHelper;
import app.telderio.handlers.RequestCallback;

import profile.ProfileManager;

import app.support.DeviceInfo;

import com.google.android.datatransport.runtime.firebase.transport.LogEventDropped;

import de.fraunhofer.fokus.android.location.BooleanResultCallback;
import de.fraunhofer.fokus.android.location.LocationDefaults;
import de.fraunhofer.fokus.android.location.LocationServiceAvailability;
import de.fraunhofer.fokus.android.location.LocationUpdatesWorker;

import io.reactivex.internal.operators.completable.CompletableSubscribeOn;
import io.reactivex.internal.operators.maybe.MaybeCreate;

import java.util.Map;
import java.util.Set;

import s7.o_2;
import s7.q_2;
import s7.s_2;

import app.scheduling.i_2;

/**
 * Several unrelated callbacks share owner and other. Each method casts them to its own types, so
 * only the method that matches the constructor arguments may be called.
 */
public final class LocationHandler implements x2.a_2.a_3, m6.a_2.a_3, v7.d, s_2, v7.a_2 {

    public final Object owner;

    public final Object other;

    public LocationHandler(Object owner, Object other) {
        this.owner = owner;
        this.other = other;
    }

    /**
     * Requests removal of the updates tied to the pending intent. Both registered listeners report
     * to the same observer.
     */
    @Override
    public final void a(q_2 observer) {
        w3.b_2 client = (w3.b_2) this.owner;
        PendingIntent pendingIntent = (PendingIntent) this.other;
        Log2.root.info("removeLocationUpdates: removing", new Object[0]);
        com.google.android.gms.common.api.b_2 api = (s3.d) client;
        f3.l_2.a_2 builder = new f3.l_2.a_2<>();
        builder.a = new e.s_2(pendingIntent);
        builder.d = 2418;
        d4.s_2 task = api.b(1, builder.a());
        task.f(d4.i_2.a, new SubscriptionTask(12, observer));
        task.c(new BooleanResultCallback(observer));
    }

    @Override
    public final Object apply(Object arg) {
        int h = LocationHelper.MAX_RETRIES;
        LocationHelper helper = (LocationHelper) this.owner;
        Location location  = (Location) this.other;

        // "no txn" is kept when the location or its extras are null or hold no id.
        String id = "no txn";
        if (location != null) {
            if (location.getExtras() != null) {
                id = location.getExtras().getString("TRANSACTION_ID", "no txn");
            }
        }
        Object[] args = {id, location};
        Log2.root.info("updateSubscription %s: for %s", args);

        Boolean networkConnected = (Boolean) arg;
        c8.e_2 mapped;
        s7.f_2 source;
        Context context = helper.context;
        ProfileManager profileManager = helper.profileManager;
        // When offline, the source fails at once with "no network" instead of looking up the
        // profile.
        if (DeviceInfo.isNetworkConnected(context)) {
            ProfileManager instance = ProfileManager.getInstance(context);

             source = new MaybeCreate(new SubscriptionTask(9, instance));
        }
        else {
            source = new c8.b_2(new Exception("no network"));
        }

        // Each emitted subscription gets this location's coordinates through TaskAdapter kind 2.
        mapped = new c8.e_2(source, new TaskAdapter(id, 2, location));

        c8.g_2 fallback = new c8.g_2(mapped, new RequestCallback(context, 0, profileManager), x7.a_2.c);

        c8.d completable = new c8.d(fallback);

        // A null scheduler throws before anything is subscribed. Otherwise the completable is
        // turned into a result of TRUE.
        o_2 scheduler = k8.a_2.c;
        if (scheduler != null) {
            CompletableSubscribeOn subscribeOn = new CompletableSubscribeOn(completable, scheduler);
            Boolean bool = Boolean.TRUE;
            if (bool != null) {
                return new a8.h_2(subscribeOn, bool);
            }
            throw new NullPointerException("completionValue is null");
        }
        throw new NullPointerException("scheduler is null");

    }

    /**
     * Calls first, then second. An exception from the first means the second is never called.
     */
    @Override
    public final void d(m6.b_2 provider) {
         m6.a_2.a_3 firstHandler = (m6.a_2.a_3) this.owner;
         m6.a_2.a_3 secondHandler = (m6.a_2.a_3) this.other;
        firstHandler.d(provider);
        secondHandler.d(provider);
    }

    /**
     * Randomly shifts the location within minDistanceMeters unless updates are suspended or the
     * radius is zero, then tags it. The emitter completes on every path that does not throw.
     */
    public final void handleLocation(s7.b_2 emitter) {
        LocationDefaults defaults = (LocationDefaults) this.owner;
        Location location = (Location) this.other;
        int mode = LocationDefaults.DEFAULT_MODE;
        defaults.getClass();
        Log2.Broadcast log = Log2.root;
        log.debug("handle: start", new Object[0]);
        // Preferences are opened on first use and cached on defaults.
        if (defaults.preferences == null) {
            defaults.preferences = defaults.context.getSharedPreferences("rxlocation:service:guardian_angel", 0);
        }
        SharedPreferences sharedPreferences = defaults.preferences;
        // Skipped while a suspension began less than fastestIntervalMillis ago, or when
        // minDistanceMeters is 0. E.g. start 1000, interval 500, now 1400 skips.
        if (sharedPreferences.getLong("obf:suspension:started", 0L) + defaults.fastestIntervalMillis > System.currentTimeMillis() || defaults.minDistanceMeters == 0.0f) {
        } else {
            log.debug("obfuscate: %s", location);
            // Shift radius is the configured distance minus the fix's accuracy. E.g. 500 - 120 =
            // 380 m; an accuracy of 600 gives -100, so the location is not moved.
            float accuracyMeters = defaults.minDistanceMeters - location.getAccuracy();
            log.debug("obfuscate: using actual obfuscation radius %f", Float.valueOf(accuracyMeters));
            if (accuracyMeters > 0.0f) {
                // Move the location by a random distance in a random direction on the earth's sphere.
                double distance = Math.random() * accuracyMeters;
                double bearing = (Math.random() * 6.283185307179586d) % 6.283185307179586d;
                double longitude = location.getLongitude();
                double latitude = Math.toRadians(location.getLatitude());
                double longitude2 = Math.toRadians(longitude);
                // Converts the distance in metres to an angle in radians on the sphere.
                double angularDistance = distance / 6372797.6d;
                double asin = Math.asin((Math.sin(latitude) * Math.cos(angularDistance)) + (Math.cos(latitude) * Math.sin(angularDistance) * Math.cos(bearing)));
                double atan2 = (longitude2 + Math.atan2(Math.sin(bearing) * Math.sin(angularDistance) * Math.cos(latitude), Math.cos(angularDistance) - (Math.sin(latitude) * Math.sin(asin)))) % 6.283185307179586d;
                // Longitude above pi is brought back by whole turns of 2 pi. The array holds
                // longitude first, then latitude.
                double[] coordinates = {Math.toDegrees(atan2 - ((atan2 > 3.141592653589793d ? 1 : (atan2 == 3.141592653589793d ? 0 : -1)) > 0 ? (Math.floor((atan2 - 3.141592653589793d) / 6.283185307179586d) + 1.0d) * 6.283185307179586d : 0.0d)), Math.toDegrees(asin)};
                location.setLongitude(coordinates[0]);
                location.setLatitude(coordinates[1]);
                // The reported accuracy becomes the full radius, so it never claims more precision
                // than the shift allows.
                location.setAccuracy(defaults.minDistanceMeters);
            }
            Bundle extras = location.getExtras();
            if (extras == null) {
                extras = new Bundle();
                location.setExtras(extras);
            }
            // The flag is set even when no shift happened because the fix was already coarse
            // enough.
            extras.putBoolean("obfuscated", true);
            log.debug("obfuscate: returning %s", location);
        }
        log.debug("handle: complete");
        emitter.a();
    }

    /**
     * Records one dropped-event count per entry. Values must be Integer and keys String; an empty
     * map records nothing.
     */
    @Override
    public final Object c() {
        i_2 uploader = (i_2) this.owner;
        Map map = (Map) this.other;
        uploader.getClass();
        for (Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
            uploader.i.e(((Integer) entry.getValue()).intValue(), LogEventDropped.Reason.INVALID_PAYLOD, (String) entry.getKey());
        }
        return null;
    }

    @Override
    public final void run() {
        androidx.work.c_2 worker = (LocationUpdatesWorker) this.owner;
        LocationServiceAvailability availability = (LocationServiceAvailability) this.other;
        Context applicationContext = worker.e;
        SharedPreferences.Editor edit = applicationContext.getSharedPreferences("LocationUpdatesWorker", 0).edit();
        // Stores 1 for available and -1 for unavailable. apply() writes asynchronously.
        edit.putInt("locationserviceavailability", availability.available ? 1 : -1).apply();
    }
}
