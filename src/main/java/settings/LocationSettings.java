/*
 * Holds one fixed set of location update parameters and serves it through LocationUpdatesConfig,
 * so the registry can read the intervals, the network receiver and the renewal worker from
 * INSTANCE. Every getter forwards to the static updateParams, and the singleton keeps no state of
 * its own.
 */
package settings;

import com.google.android.gms.location.LocationRequest;

import de.fraunhofer.fokus.android.location.LocationUpdatesManager;
import de.fraunhofer.fokus.android.location.LocationUpdatesRegistry;
import de.fraunhofer.fokus.android.location.LocationUpdatesRequestWorker;
import de.fraunhofer.fokus.android.location.NetworkUpdatesBroadcastReceiver;
import de.fraunhofer.fokus.android.telderio.service.MyLocationUpdatesBroadcastReceiver;
import de.fraunhofer.fokus.android.telderio.service.MyLocationUpdatesRequestWorker;
import de.fraunhofer.fokus.android.telderio.service.MyNetworkUpdatesBroadcastReceiver;

import java.util.concurrent.TimeUnit;

/**
 * The guardian angel's location update settings: the request, the receivers of location and
 * network updates, the worker that renews the request, and how often it runs. INSTANCE hands out
 * the values of updateParams.
 */
public final class LocationSettings implements LocationUpdatesRegistry.LocationUpdatesConfig {

    /**
     * INSTANCE is created before updateParams is assigned. That is harmless only because the
     * getters read updateParams on each call and the constructor does not copy it.
     */
    public static final LocationSettings INSTANCE = new LocationSettings();

    /**
     * Balanced accuracy (network), a fix every 3 minutes at most every minute, delivered at
     * least every 5 minutes. Priority 3 asks for both the periodic renewal (bit 2) and the
     * renewal when the network comes back (bit 1). The renewal repeats daily, within the last
     * hour of the day, first after a day.
     */
    public static final LocationUpdatesManager.UpdateParams updateParams = new LocationUpdatesManager.UpdateParams(
            LocationRequest.create()
                    .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
                    .setInterval(TimeUnit.MINUTES.toMillis(3))
                    .setFastestInterval(TimeUnit.MINUTES.toMillis(1))
                    .setMaxWaitTime(TimeUnit.MINUTES.toMillis(5)),
            MyLocationUpdatesBroadcastReceiver.class,
            MyNetworkUpdatesBroadcastReceiver.class,
            MyLocationUpdatesRequestWorker.class,
            3,
            TimeUnit.DAYS.toMillis(1),
            TimeUnit.HOURS.toMillis(1),
            TimeUnit.DAYS.toMillis(1));

    /**
     * Private, so INSTANCE stays the only config handed to the registry.
     */
    private LocationSettings() {
    }

    /**
     * The values are fixed when the class loads, so there is nothing left to prepare.
     */
    public void prepare() {
    }

    @Override
    public Class<? extends NetworkUpdatesBroadcastReceiver> getReceiverClass() {
        // Returns the network receiver, the second class given to updateParams, because the
        // interface asks for a NetworkUpdatesBroadcastReceiver.
        return updateParams.getReceiverClass();
    }

    @Override
    public Class<? extends LocationUpdatesRequestWorker> getWorkerClass() {
        return updateParams.getWorkerClass();
    }

    @Override
    public int getPriority() {
        return updateParams.getPriority();
    }

    @Override
    public long getUpdateIntervalMillis() {
        // The three timing getters return milliseconds, as their names say, and pass through
        // whatever updateParams holds, so a change to the request above is enough to change them.
        return updateParams.getUpdateIntervalMillis();
    }

    @Override
    public long getFastestIntervalMillis() {
        return updateParams.getFastestIntervalMillis();
    }

    @Override
    public long getMaxWaitMillis() {
        return updateParams.getMaxWaitMillis();
    }
}
