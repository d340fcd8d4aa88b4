/*
 * Groups the Rx callbacks that save a subscription, react to the location permission result and
 * clean up after location updates stop. kind chooses the branch, and target and extra are captured
 * at construction. Kind 0 saves a subscription locally and puts it, scheduling another put 300000
 * ms later after network or server failures. Kind 1 starts location updates on a grant, sends the
 * subscription to ProfileService, refreshes the drawer and may ask about battery optimization.
 * stopLocationUpdates chains the default kind, which cancels the periodic work and the network
 * callback. apply maps a Boolean into a Single.
 */
package app.telderio.handlers;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;

import androidx.appcompat.app.AlertDialog;
import androidx.work.WorkManager;

import de.fraunhofer.fokus.android.telderio.profile.ProfileService;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;
import de.fraunhofer.fokus.android.location.LocationUpdatesManager;
import de.fraunhofer.fokus.android.location.LocationUpdatesRegistry;
import de.fraunhofer.fokus.android.util.net.RestException;

import io.reactivex.Single;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import app.log.Log2;

import org.json.JSONException;

import profile.ProfileManager;

import app.support.BatteryOptimizationClickListener;
import app.support.DeviceInfo;
import app.support.PermissionsManager;

import settings.LocationSettings;

/** Callback with two captured values whose behaviour is selected by {@code kind}. */
public final class RequestCallback implements Consumer, Function {
    /**
     * In accept, 0 saves a subscription, 1 handles the permission result and any other value
     * cleans up. In apply, 5 passes the Boolean through and any other value checks permissions.
     */
    public final int kind;
    public final Object target;
    public final Object extra;

    public RequestCallback(Object target, int kind, Object extra) {
        this.kind = kind;
        this.target = target;
        this.extra = extra;
    }

    /**
     * Switching the guardian angel off: stops the location updates, then removes the network
     * callback (default kind) and reports to callback, all on a background thread.
     */
    public static void stopLocationUpdates(Context context, BiConsumer<Object, Throwable> callback) {
        final LocationUpdatesRegistry registry = LocationUpdatesRegistry.getInstance(context);
        final LocationSettings provider = LocationSettings.INSTANCE;
        final LocationUpdatesManager manager = LocationUpdatesManager.getInstance(registry.context);
        final Single<Boolean> stopUpdates = manager.stopUpdates(LocationSettings.updateParams.locationReceiverClass);
        // Kind 2 reaches the default cleanup branch of accept, which runs only if stopping
        // succeeds, with provider passed as the updates config.
        final Single<Boolean> stopped = stopUpdates.doOnSuccess(new RequestCallback(manager, 2, provider));
        // Both the stop and its cleanup run on the IO scheduler, and callback receives the Boolean
        // or the error.
        stopped.subscribeOn(Schedulers.io()).observeOn(Schedulers.io()).subscribe(callback);
    }

    @Override
    public final void accept(Object obj) throws Exception {
        switch (this.kind) {
            case 0:
                Context context = (Context) this.target;
                ProfileManager profileManager = (ProfileManager) this.extra;
                Subscription subscription = (Subscription) obj;
                // The local copy is saved before the put, so it stays even if the put fails.
                profileManager.saveSubscriptionLocally(subscription);
                try {
                    profileManager.storeAndPutSubscription(subscription, new VoidCallback());
                } catch (IOException | RestException e) {
                    int noFlags = ProfileService.NO_FLAGS;
                    Log2.Broadcast broadcast = Log2.root;
                    broadcast.debug("putSubscriptionPending for " + subscription.getId() + "; " + e + " tries=1", new Object[0]);
                    if (e instanceof IOException) {
                        // With no network, no put is scheduled and the IOException goes no
                        // further.
                        if (DeviceInfo.isNetworkAvailable(context)) {
                            broadcast.debug("server error: " + e + "; scheduling sync for 300000 ms");
                            ProfileService.scheduleSubscriptionPut(context, subscription, 300000);
                        }
                    } else if (e instanceof RestException) {
                        int statusCode = ((RestException) e).statusCode;
                        // Client errors from 400 to 499 are rethrown, so the Consumer fails. For
                        // example, 404 ends here without a retry, while 503 below gets another put
                        // scheduled 300000 ms later. Codes below 400 are only logged.
                        if (statusCode >= 400 && statusCode < 500) {
                            broadcast.error("client error: " + statusCode);
                            throw e;
                        }
                        if (statusCode >= 500) {
                            broadcast.debug("server error: " + e + "scheduling put subscription for 300000 ms");
                            ProfileService.scheduleSubscriptionPut(context, subscription, 300000);
                        }
                    }
                }
                return;
            case 1:
                DrawerSettingsView drawerSettingsView = (DrawerSettingsView) this.target;
                Subscription subscription2 = (Subscription) this.extra;
                Boolean granted = (Boolean) obj;
                int defaultValue = DrawerSettingsView.DEFAULT_VALUE;
                Log2.root.debug("Permission access location granted %s", new Object[]{granted});
                // Starting the updates runs in the background and its outcome is only logged, so
                // the rest of this branch does not wait for it.
                if (granted.booleanValue()) {
                    LocationUpdatesRegistry registry = LocationUpdatesRegistry.getInstance(drawerSettingsView.getContext());
                    Single<?> updates = registry.setupLocationUpdates();
                    Single<?> scheduled = updates.subscribeOn(Schedulers.io()).observeOn(Schedulers.io());
                    scheduled.subscribe((result, error) -> {
                        if (error != null) {
                            Log2.root.warnWithException(error, "onGACheckedChanged: could not start guardian angel");
                        } else {
                            Log2.root.debug("onGACheckedChanged: guardian angel started");
                        }
                    });
                    Context context2 = drawerSettingsView.getContext();
                    int noFlags = ProfileService.NO_FLAGS;
                    // Explicit intent to ProfileService with the put-subscription action, carrying
                    // the subscription as an extra.
                    Intent intent = new Intent("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION", (Uri) null, context2, ProfileService.class);
                    intent.putExtra("subscription", subscription2);
                    context2.startService(intent);
                    drawerSettingsView.updateViews();
                    Activity mainActivity = drawerSettingsView.activity;
                    TimeUnit unit = TimeUnit.DAYS;
                    PowerManager powerManager;
                    boolean ignoringBatteryOptimizations;
                    // Before API 23 there are no battery optimizations, so the app counts as
                    // exempt and no prompt appears.
                    if (Build.VERSION.SDK_INT >= 23
                            && (powerManager = (PowerManager) mainActivity.getSystemService("power")) != null) {
                        ignoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(DeviceInfo.getPackageName(mainActivity));
                    } else {
                        ignoringBatteryOptimizations = true;
                    }
                    if (!ignoringBatteryOptimizations) {
                        long currentTimeMillis = System.currentTimeMillis();
                        // Ask again at most once every seven days.
                        if (mainActivity.getSharedPreferences("device_info_helper", 0)
                                .getLong("batteryoptimizations_time", 0L)
                                <= currentTimeMillis - unit.toMillis(7)) {
                            // The time is stored before the dialog is shown, so a dismissed prompt
                            // still counts. A missing value reads as 0, so the first check passes.
                            SharedPreferences.Editor editor = mainActivity.getSharedPreferences("device_info_helper", 0)
                                    .edit();
                            editor.putLong("batteryoptimizations_time", currentTimeMillis);
                            editor.apply();
                            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(mainActivity);
                            dialogBuilder.setTitle(de.quadeza.telderio.R.string.title_battery_optimization);
                            dialogBuilder.setIcon(de.quadeza.telderio.R.drawable.ic_outline_app_blocking_24);
                            dialogBuilder.setMessage(de.quadeza.telderio.R.string.msg_explain_battery_optimization);
                            BatteryOptimizationClickListener listener = new BatteryOptimizationClickListener(mainActivity);
                            dialogBuilder.setPositiveButton(de.quadeza.telderio.R.string.adjust, listener);
                            dialogBuilder.setCancelable(true);
                            dialogBuilder.create().show();
                        }
                    }
                } else {
                    // When permission is refused the toggle is reset, so the drawer does not show
                    // the feature as on.
                    drawerSettingsView.guardianAngelToggle.setChecked(false);
                }
                return;
            default:
                LocationUpdatesManager locationUpdatesManager = (LocationUpdatesManager) this.target;
                LocationUpdatesRegistry.LocationUpdatesConfig config = (LocationUpdatesRegistry.LocationUpdatesConfig) this.extra;
                Class receiverClass = config.getReceiverClass();
                Context context3 = locationUpdatesManager.context;
                // The periodic re-registration is cancelled too.
                WorkManager.getInstance(context3).cancelAllWorkByTag("de.fraunhofer.fokus.android.location.request.location.updates");
                // Network callbacks by PendingIntent exist from API 23 on, so older versions have
                // none to remove.
                if (Build.VERSION.SDK_INT >= 23) {
                    ConnectivityManager connectivityManager = (ConnectivityManager) context3.getSystemService("connectivity");
                    if (connectivityManager != null) {
                        Intent updatesIntent = new Intent(context3, receiverClass);
                        updatesIntent.setAction("de.fraunhofer.fokus.android.location.NetworkUpdatesBroadcastReceiver.action.PROCESS_NETWORK_UPDATES");
                        // Unregistering by PendingIntent needs one equal to the registered one, so
                        // the receiver class, action and request code 0 must match those used at
                        // registration. FLAG_MUTABLE is added on API 31 and above, where a
                        // mutability flag is required.
                        connectivityManager.unregisterNetworkCallback(PendingIntent.getBroadcast(context3, 0, updatesIntent, PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0)));
                    }
                }
                return;
        }
    }

    @Override
    public final Object apply(Object obj) {
        switch (this.kind) {
            case 5:
                Boolean enabled = (Boolean) obj;
                return Single.just(enabled);
            default:
                PermissionsManager permissionsManager = (PermissionsManager) this.target;
                String[] permissions = (String[]) this.extra;
                Boolean granted = (Boolean) obj;
                // When granted, the permissions are checked again and the results are combined
                // with createAllOf. False short-circuits to Single.just(false) without any check.
                if (granted.booleanValue()) {
                    return PermissionsManager.createAllOf(permissionsManager.checkPermissions(2, permissions), permissions);
                }
                return Single.just(Boolean.FALSE);
        }
    }
}
