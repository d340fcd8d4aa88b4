/*
 * Packs two location callbacks into one Consumer chosen by kind. Each uses target and extra and
 * ignores the accepted value. Kind 0 saves a fix into its own SharedPreferences file and creates
 * the helper's preferences handle on first use. Every other kind acts on a location updates
 * config. It may replace the periodic WorkManager job tagged for location updates, and when the
 * device is offline it registers a network callback with the receiver class.
 */
package app.telderio.handlers;

import android.content.Context;
import android.location.Location;

import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import de.fraunhofer.fokus.android.location.LocationUpdatesManager;
import de.fraunhofer.fokus.android.location.LocationUpdatesRegistry;
import de.fraunhofer.fokus.android.location.NetworkCallbackRegistrar;

import io.reactivex.functions.Consumer;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import app.log.Log2;

import app.support.DeviceInfo;

/** Callback with two captured values whose behaviour is selected by {@code kind}. */
public final class MultiCallback implements Consumer {
    /**
     * 0 stores a location; any other value handles an updates request.
     */
    public final int kind;
    public final Object target;
    public final Object extra;

    public MultiCallback(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    @Override
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                LocationHelper locationHelper = (LocationHelper) this.target;
                Location location = (Location) this.extra;
                Log2.root.debug("store: %s", new Object[]{location});
                // The handle is created lazily and cached on the helper, so later stores reuse it.
                if (locationHelper.preferences == null) {
                    locationHelper.preferences = locationHelper.context.getSharedPreferences("rxlocation:service:guardian_angel", 0);
                }
                // Longitude, latitude and altitude are narrowed from double to float. apply
                // updates the in-memory values at once and writes them to disk in the background.
                locationHelper.preferences.edit().putFloat("lon", (float) location.getLongitude()).putFloat("lat", (float) location.getLatitude()).putFloat("alt", (float) location.getAltitude()).putFloat("acc", location.getAccuracy()).putLong("time", location.getTime()).apply();
                return;
            default:
                LocationUpdatesManager locationUpdatesManager = (LocationUpdatesManager) this.target;
                LocationUpdatesRegistry.LocationUpdatesConfig config = (LocationUpdatesRegistry.LocationUpdatesConfig) this.extra;
                // Priority is a bit mask: bit 2 enables periodic work and bit 1 the offline
                // network callback. For example, priority 3 turns on both and priority 0 turns on
                // neither.
                Object[] args = {config.getWorkerClass() != null && (config.getPriority() & 2) != 0};
                Log2.Broadcast broadcast = Log2.root;
                broadcast.debug("requestUpdates: requesting refreshes %s", args);
                Context context = locationUpdatesManager.context;
                if (config.getWorkerClass() != null && (config.getPriority() & 2) != 0) {
                    Class workerClass = config.getWorkerClass();
                    Objects.requireNonNull(workerClass);
                    long maxWaitMillis = config.getMaxWaitMillis();
                    long fastestIntervalMillis = config.getFastestIntervalMillis();
                    long updateIntervalMillis = config.getUpdateIntervalMillis();
                    WorkManager workManager = WorkManager.getInstance(context);
                    // A previous periodic request under the same tag is cancelled first.
                    workManager.cancelAllWorkByTag("de.fraunhofer.fokus.android.location.request.location.updates");
                    // The repeat interval is maxWaitMillis with a flex window of
                    // fastestIntervalMillis, and the first run waits updateIntervalMillis. For
                    // example, 900000, 300000 and 60000 give a first run after one minute, then
                    // one run in the last five minutes of each 15-minute period.
                    PeriodicWorkRequest.Builder builder = new PeriodicWorkRequest.Builder(workerClass, maxWaitMillis, TimeUnit.MILLISECONDS, fastestIntervalMillis, TimeUnit.MILLISECONDS);
                    builder.setInitialDelay(updateIntervalMillis, TimeUnit.MILLISECONDS);
                    // RequestCallback cancels this same tag, so each new request replaces the
                    // earlier job.
                    builder.addTag("de.fraunhofer.fokus.android.location.request.location.updates");
                    workManager.enqueue(builder.build());
                }
                // When the network is available nothing is registered here; the callback is set up
                // only while offline.
                if (config.getReceiverClass() != null && (config.getPriority() & 1) != 0 && !DeviceInfo.isNetworkAvailable(context)) {
                    broadcast.info("currently no network; will renew location updates when network gets available again");
                    Class receiverClass = config.getReceiverClass();
                    Objects.requireNonNull(receiverClass);
                    NetworkCallbackRegistrar.registerNetworkCallback(context, receiverClass);
                }
                return;
        }
    }
}
