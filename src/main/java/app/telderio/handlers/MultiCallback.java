package app.telderio.handlers;

import android.content.Context;
import android.location.Location;

import de.fraunhofer.fokus.android.telderio.ui.AddPlaceBaseActivity;
import de.fraunhofer.fokus.android.location.LocationUpdatesManager;
import de.fraunhofer.fokus.android.location.LocationUpdatesRegistry;
import de.fraunhofer.fokus.android.location.NetworkCallbackRegistrar;

import executors.SerialTaskExecutor;

import functions.Consumer;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import jobs.JobManager;

import jobutils.ManagerRunnable;

import app.log.Log2;

import utils.AppUtils;

import work.PeriodicRequest;

/** Callback with two captured values whose behaviour is selected by {@code kind}. */
public final class MultiCallback implements Consumer {
    /**
     * Selects the branch in accept. Target and extra are cast to types that depend on kind.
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
        boolean delayFits;
        switch (this.kind) {
            case 0:
                LocationHelper locationHelper = (LocationHelper) this.target;
                Location location = (Location) this.extra;
                Log2.root.debug("store: %s", new Object[]{location});
                // The preferences are opened on first use and cached on the helper.
                if (locationHelper.preferences == null) {
                    locationHelper.preferences = locationHelper.context.getSharedPreferences("rxlocation:service:guardian_angel", 0);
                }
                // Longitude, latitude and altitude are narrowed to float, which keeps about seven
                // significant digits. For example, 13.123456789 is stored as about 13.123457.
                // Accuracy and time keep their own types.
                locationHelper.preferences.edit().putFloat("lon", (float) location.getLongitude()).putFloat("lat", (float) location.getLatitude()).putFloat("alt", (float) location.getAltitude()).putFloat("acc", location.getAccuracy()).putLong("time", location.getTime()).apply();
                return;
            case 1:
                AddPlaceBaseActivity addPlaceBaseActivity = (AddPlaceBaseActivity) this.target;
                AddPlaceBaseActivity.AddressAdapter addressAdapter = (AddPlaceBaseActivity.AddressAdapter) this.extra;
                List features = (List) obj;
                int noResultCode = AddPlaceBaseActivity.NO_RESULT_CODE;
                Log2.root.debug("onQueryTextChange: got block %s", new Object[]{features});
                // Results are appended, not replaced, and the selection is cleared. Confirm stays
                // enabled while any item is present, including items from earlier blocks.
                addressAdapter.selectedPosition = -1;
                addressAdapter.items.addAll(features);
                addressAdapter.notifyDataSetChanged();
                addPlaceBaseActivity.confirmButton.setEnabled(addressAdapter.items.size() > 0);
                return;
            default:
                LocationUpdatesManager locationUpdatesManager = (LocationUpdatesManager) this.target;
                LocationUpdatesRegistry.LocationUpdatesConfig config = (LocationUpdatesRegistry.LocationUpdatesConfig) this.extra;
                // Priority bit 2 with a worker class requests periodic work. Priority bit 1 with a
                // receiver class requests network renewal. Either, both or neither may apply.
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
                    JobManager jobManager = JobManager.getInstance(context);
                    ManagerRunnable managerRunnable = new ManagerRunnable(jobManager);
                    ((SerialTaskExecutor) jobManager.taskExecutor).execute(managerRunnable);
                    PeriodicRequest.Builder builder = new PeriodicRequest.Builder(workerClass, maxWaitMillis, TimeUnit.MILLISECONDS, fastestIntervalMillis, TimeUnit.MILLISECONDS);
                    // The update interval becomes the initial delay of the periodic request.
                    builder.spec.initialDelay = TimeUnit.MILLISECONDS.toMillis(updateIntervalMillis);
                    // The current time plus the delay must fit in a long. A delay of
                    // Long.MAX_VALUE always fails this check and throws below.
                    if (Long.MAX_VALUE - System.currentTimeMillis() > builder.spec.initialDelay) {
                        delayFits = true;
                    } else {
                        delayFits = false;
                    }
                    if (delayFits) {
                        builder.tags.add("de.fraunhofer.fokus.android.location.request.location.updates");
                        jobManager.enqueue(Collections.singletonList(builder.build()));
                    } else {
                        throw new IllegalArgumentException("The given initial delay is too large and will cause an overflow!".toString());
                    }
                }
                // The network receiver is registered only when there is no network right now.
                if (config.getReceiverClass() != null && (config.getPriority() & 1) != 0 && !AppUtils.isNetworkAvailable(context)) {
                    broadcast.info("currently no network; will renew location updates when network gets available again");
                    Class receiverClass = config.getReceiverClass();
                    Objects.requireNonNull(receiverClass);
                    NetworkCallbackRegistrar.register(context, receiverClass);
                }
                return;
        }
    }
}
