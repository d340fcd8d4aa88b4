/*
 * Keeps a subscription's stored position in step with the device's location and reacts to
 * location-provider changes. Location fixes enter through processLocation, which saves and pushes
 * new coordinates through the ProfileStore only after a move of more than 1000 m, and may then
 * refresh service areas and the widget. Provider changes go through handleProviderChange to the
 * enable or disable handlers, which save each change locally before pushing it.
 * requestLocationUpdates registers the shared LOCATION_REQUEST with
 * LocationUpdatesBroadcastReceiver, and if permission is refused it disables the subscription in
 * the background.
 */
package de.fraunhofer.fokus.android.telderio.service;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.RemoteViews;

import b.h.e.f_2;

import com.google.android.gms.location.LocationRequest;

import core.app.sdk.common.location.LocationUpdates;
import core.app.sdk.common.location.ProviderAvailability;
import core.app.sdk.common.main.AppConfig;
import core.app.sdk.common.main.R;
import core.app.sdk.common.main.ResultCallback;
import core.app.sdk.common.main.areas.ServiceAreaManager;
import core.app.sdk.common.main.areas.ServiceAreaUpdates;
import core.app.sdk.common.main.profile.ProfileStore;

import de.fraunhofer.fokus.android.telderio.LocationUpdatesBroadcastReceiver;
import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.ProfileService;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.util.net.RestException;

import app.log.Log2;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

public final class GuardianAngelService extends f_2 {
    /**
     * One request object is shared by every registration in requestLocationUpdates, and it is
     * configured once in the static block below.
     */
    public static final LocationRequest LOCATION_REQUEST = new LocationRequest();

    // location request used for the guardian angel updates
    static {
        LOCATION_REQUEST.c(102);
        LOCATION_REQUEST.h = 500.0f;
        LocationRequest.d(300000);
        LOCATION_REQUEST.c_4 = 300000;
        if (!LOCATION_REQUEST.e) {
            // This derived value is 300000 / 6 = 50000 and applies only while e is false, but the
            // next lines replace it with one minute (60000) and set e to true.
            LOCATION_REQUEST.d = (long) (((double) LOCATION_REQUEST.c_4) / 6.0d);
        }
        long millis = TimeUnit.MINUTES.toMillis(1);
        LocationRequest.d(millis);
        LOCATION_REQUEST.e = true;
        LOCATION_REQUEST.d = millis;
        LocationRequest.d(600000);
        LOCATION_REQUEST.i = 600000;
    }

    public final void processLocation(final Context context, ProfileStore store, final Subscription subscription, final Location location) throws Exception {
        Object[] logArgs;
        Log2.root.debug("handleLocationUpdate( " + location + " )");
        float[] coordinates = subscription.getCoordinates();
        // Starts above the 1000 m threshold so that a subscription with no stored coordinates
        // always passes the check and its first fix is saved. It is a final array because
        // distanceBetween writes into it and the callback below reads it.
        final float[] distance = {1001.0f};
        if (coordinates != null) {
            // distanceBetween puts the distance in metres into distance[0], measured from the
            // stored position to the new fix.
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), (double) coordinates[0], (double) coordinates[1], distance);
        } else {
            coordinates = new float[2];
        }
        // The new fix overwrites the array here, before the threshold check, whether or not the
        // subscription is updated afterwards.
        coordinates[0] = (float) location.getLatitude();
        coordinates[1] = (float) location.getLongitude();
        Log2.root.debug("handleLocationUpdate: is sane");
        // only report the location once it moved more than 1000 m
        if (distance[0] > 1000.0f) {
            logArgs = new Object[]{Float.valueOf(distance[0])};
            Log2.root.debug("handleLocationUpdate: distance = %f", logArgs);
            // The subscription is given the new coordinates before the push, so the success
            // callback broadcasts the updated object.
            subscription.setCoordinates(coordinates);
            try {
                store.putSubscription(subscription, new ResultCallback<Void>() {
                    @Override
                    public void onFailure(Throwable error, Void result) {
                        Log2.root.debug("handleLocationUpdate: put subscription failed");
                    }

                    @Override
                    public void onSuccess(Void result) {
                        Log2.root.debug("handleLocationUpdate: broadcasting put subscription success");
                        // Listeners registered for this action receive the subscription that was
                        // just pushed.
                        Intent intent = new Intent("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION_SUCCESS");
                        intent.putExtra("subscription", subscription);
                        b.q.a.a_2.b(context).d(intent);
                        if (AppConfig.widgetUpdatesEnabled) {
                            GuardianAngelService.updateLocationWidget(context, location, distance[0]);
                        }
                    }
                });
            } catch (IOException e) {
                // Both request failures go to the same ProfileService handler, so location
                // processing carries on to the service-area check.
                ProfileService.handleRequestError(this, subscription, e, 1);
            } catch (RestException e) {
                ProfileService.handleRequestError(this, subscription, e, 1);
            }
            // refresh the service areas at most once a week
            ServiceAreaManager areaManager = ServiceAreaManager.getInstance(this);
            boolean updateDue;
            // The due check is made while holding the lock on the shared manager instance, so it
            // does not interleave with other code that locks the same instance.
            synchronized (areaManager) {
                // 604800000 ms is 7 days.
                updateDue = ServiceAreaUpdates.isDue(this, 604800000L);
            }
            if (updateDue) {
                try {
                    areaManager.update(null, 604800000L);
                } catch (Throwable error) {
                    // Any failure in the area refresh is only logged, so processLocation still
                    // returns normally.
                    Log2.root.errorWithException(error, "Could not update service areas in background");
                }
            }
            return;
        }
        logArgs = new Object[]{Float.valueOf(distance[0]), Integer.valueOf(1000)};
        Log2.root.debug("handleLocationUpdate: location distance is too small %f <= %d", logArgs);
    }

    public static void updateLocationWidget(Context context, Location location, float f) {
        // Formats the fix's own timestamp, not the current time, using the device's default
        // locale.
        String format = new SimpleDateFormat("d. MMMM yyyy - HH:mm:ss", Locale.getDefault()).format(Long.valueOf(location.getTime()));
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
        remoteViews.setTextViewText(R.id.time, format);
        // Each coordinate is scaled by 1000, has 0.5 added, is cast to int and divided back, which
        // gives three decimals: 52.51234 becomes 52512.84, then 52512, then 52.512. The distance
        // is rounded the same way: 1234.6 m gives 1235.
        remoteViews.setTextViewText(R.id.location, "" + (((float) ((int) ((location.getLatitude() * 1000.0d) + 0.5d))) / 1000.0f) + ", " + (((float) ((int) ((location.getLongitude() * 1000.0d) + 0.5d))) / 1000.0f) + " (" + ((int) (f + 0.5d)) + " m)");
        try {
            // The widget provider is looked up by class name, so a build that lacks this class
            // only logs an error and leaves the widget unchanged.
            ComponentName componentName = new ComponentName(context, Class.forName("de.fraunhofer.fokus.android.telderio.two.TelderioAppWidgetProvider"));
            AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
        } catch (ClassNotFoundException e) {
            Log2.root.errorWithException(e, "Could not update widget");
        }
    }

    public static void disableSubscription(Context context, ProfileStore store, Subscription subscription) throws Exception {
        // Saves the disabled state locally before the remote push, so the local change stays even
        // if the push fails.
        subscription.setEnabled(false);
        store.saveSubscription(subscription);
        try {
            // Both callbacks are empty, so the push result is not acted on here; only thrown
            // IOException or RestException reach the error handler.
            store.putSubscription(subscription, new ResultCallback<Void>() {
                @Override
                public void onFailure(Throwable error, Void result) {
                }

                @Override
                public void onSuccess(Void result) {
                }
            });
        } catch (IOException e) {
            ProfileService.handleRequestError(context, subscription, e, 1);
        } catch (RestException e) {
            ProfileService.handleRequestError(context, subscription, e, 1);
        }
    }

    /**
     * Sends the change to the enabled or disabled handler according to
     * availability.providerEnabled.
     */
    public static void handleProviderChange(Context context, Device device, ProfileStore store, Subscription subscription, ProviderAvailability availability) throws Exception {
        if (availability.providerEnabled) {
            Log2.root.debug("onHandleWork: provider has been enabled");
            handleProviderEnabled(context, device, store, subscription);
            return;
        }
        Log2.root.debug("onHandleWork: provider has been disabled");
        handleProviderDisabled(context, store, subscription);
    }

    public static void handleProviderDisabled(Context context, ProfileStore store, Subscription subscription) throws Exception {
        // Only the "network" provider matters here: if it is still on, the change came from some
        // other provider and nothing is done.
        if (((LocationManager) context.getSystemService("location")).isProviderEnabled("network")) {
            Log2.root.debug("handleProviderDisabled: an irrelevant location provider has been switched off");
        } else if (subscription.isEnabled()) {
            disableSubscription(context, store, subscription);
        }
    }

    public static void handleProviderEnabled(Context context, Device device, ProfileStore store, Subscription subscription) throws Exception {
        if (((LocationManager) context.getSystemService("location")).isProviderEnabled("network")) {
            // The subscription is re-enabled only when the device allows it and it is currently
            // off, so repeated enable events cause no extra pushes.
            if (device.isGAEnabledIfPossible() && !subscription.isEnabled()) {
                subscription.setEnabled(true);
                store.saveSubscription(subscription);
                // Location updates are re-registered before the push, so registration does not
                // depend on the push succeeding.
                requestLocationUpdates(context);
                try {
                    store.putSubscription(subscription, new ResultCallback<Void>() {
                        @Override
                        public void onFailure(Throwable error, Void result) {
                        }

                        @Override
                        public void onSuccess(Void result) {
                        }
                    });
                } catch (IOException e) {
                    ProfileService.handleRequestError(context, subscription, e, 1);
                } catch (RestException e) {
                    ProfileService.handleRequestError(context, subscription, e, 1);
                }
            }
            return;
        }
        Log2.root.debug("handleProviderEnabled: location provider irrelevant");
    }

    /**
     * Wraps disableSubscription for callers that cannot propagate exceptions, such as the
     * background runnable in requestLocationUpdates, and logs any failure as a warning.
     */
    public static void disableSubscriptionQuietly(Context context, ProfileStore store, Subscription subscription) {
        try {
            disableSubscription(context, store, subscription);
        } catch (Exception e) {
            Log2.root.warnWithException(e, "exception while disabling guardian angel");
        }
    }

    public static void requestLocationUpdates(final Context context) {
        AppConfig.checkLocationAccess(context);
        try {
            // Registers the shared request with LocationUpdatesBroadcastReceiver as the target.
            // The two method references passed last log the status or the error that is reported.
            LocationUpdates.getInstance(context).requestUpdates(LOCATION_REQUEST, LocationUpdatesBroadcastReceiver.class, true).j(e.a.x.a_2.c_4).g(e.a.x.a_2.c_4).h(GuardianAngelService::logRequestStatus, GuardianAngelService::logRequestError);
        } catch (SecurityException e) {
            Log2.root.warnWithException(e, "location services not allowed");
            // When permission is refused, the subscription of the stored device profile is
            // disabled so that the stored state matches the missing location access.
            final ProfileStore store = ProfileStore.getInstance(context);
            Device device = store.getDevice();
            if (device == null) {
                Log2.root.debug("no profile found; ignoring exception");
                return;
            }
            // Only the subscription returned for (0, 0) is disabled, and nothing happens if there
            // is none.
            final Subscription subscription = device.getSubscription(0, 0);
            if (subscription != null) {
                // The disable runs on an AsyncTask thread because it saves to the store and pushes
                // through it, which can block.
                AsyncTask.execute(new Runnable() {
                    public void run() {
                        GuardianAngelService.disableSubscriptionQuietly(context, store, subscription);
                    }
                });
            }
        } catch (IllegalStateException e) {
            // IllegalStateException is logged but not handled, and the subscription stays as it
            // is.
            Log2.root.warn("exception while requesting updates, %s", e.toString());
        }
    }

    public static void removeLocationUpdates(Context context) {
        AppConfig.checkLocationAccess(context);
        try {
            ((LocationManager) context.getSystemService("location")).removeUpdates(PendingIntent.getBroadcast(context, 1, new Intent(context, LocationUpdatesBroadcastReceiver.class), 134217728));
        } catch (SecurityException e) {
            Log2.root.warnWithException(e, "location services not allowed");
        }
    }

    /**
     * Used as a method reference in requestLocationUpdates and declared with throws Exception to
     * fit that use.
     */
    public static void logRequestError(Throwable error) throws Exception {
        Log2.root.warn("requestUpdates: got error: %s", error.toString());
    }

    public static void logRequestStatus(Boolean status) throws Exception {
        Log2.root.debug("requestUpdates: got status %s", status);
    }

    public static void logLocationServiceError(Throwable error) throws Exception {
        Log2.root.warnWithException(error, "onHandleWork: could not get location service availablity");
    }

    // forwards the intent to the job services registered as secondary services
    public final void broadcastToSecondaryServices(Intent intent) {
        // Reads the set of service class names from the "kwrn:ga:services:secondary" preferences,
        // together with a job id stored for each class under "prefs:jobid:" plus its name, which
        // defaults to 0. If the set is empty, nothing is sent.
        Context applicationContext = getApplicationContext();
        SharedPreferences sharedPreferences = getSharedPreferences("kwrn:ga:services:secondary", 0);
        for (String className : sharedPreferences.getStringSet("prefs:serviceclassnames", Collections.emptySet())) {
            try {
                // Each class name is loaded by reflection and passed to f_2.a with the application
                // context, its job id and the unchanged intent.
                f_2.a(applicationContext, Class.forName(className), sharedPreferences.getInt("prefs:jobid:" + className, 0), intent);
            } catch (ClassNotFoundException e) {
                // A class that cannot be found is logged and skipped, and the loop continues with
                // the remaining names.
                Log2.root.warn("broadcastToSecondaryServices %s", e.toString());
            }
        }
    }
}
