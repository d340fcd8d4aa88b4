/*
 * Starts and stops location updates from the fused location provider, delivered as broadcasts to a
 * receiver class, and exposes both as RxJava Singles. getInstance keeps one shared instance for
 * the process. requestUpdates and stopUpdates both build their PendingIntent through
 * createPendingIntent, so for one receiver class they refer to the same registration. UpdateParams
 * bundles a request with receiver and worker classes and timing values for
 * LocationUpdatesRegistry.
 */
package de.fraunhofer.fokus.android.location;

import app.feedback.AppCallbacks;
import app.log.Log2;
import app.scheduling.LocationHandler;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Build;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsStates;

import io.reactivex.Single;

public final class LocationUpdatesManager {
  public final Context context;
  public final FusedLocationProviderClient client;
  /**
   * Set by the first getInstance call; the constructor is public, so instances built directly are
   * not stored here.
   */
  public static LocationUpdatesManager instance;

  public LocationUpdatesManager(Context context) {
    this.context = context.getApplicationContext();
    // The client is obtained from the context passed in, while the field keeps that context's
    // application context.
    this.client = LocationServices.getFusedLocationProviderClient(context);
  }

  /**
   * Synchronized so concurrent first calls create only one instance; later calls ignore their
   * context argument.
   */
  public static synchronized LocationUpdatesManager getInstance(Context context) {
    if (instance == null) {
      instance = new LocationUpdatesManager(context);
    }
    return instance;
  }

  /**
   * Builds a readable summary such as "ble present and usable, gps present, network" for BLE
   * present and usable, GPS present but unusable and no network location; it returns the text
   * "null" when the response or its states are missing.
   */
  public static String describeAvailability(LocationSettingsResponse availability) {
    if (availability != null && availability.getLocationSettingsStates() != null) {
      final LocationSettingsStates states = availability.getLocationSettingsStates();
      final StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("ble");
      if (states.isBlePresent()) {
        stringBuilder.append(" present");
      }
      if (states.isBleUsable()) {
        stringBuilder.append(" and usable");
      }
      stringBuilder.append(", gps");
      if (states.isGpsPresent()) {
        stringBuilder.append(" present");
      }
      if (states.isGpsUsable()) {
        stringBuilder.append(" and usable");
      }
      stringBuilder.append(", network");
      if (states.isNetworkLocationPresent()) {
        stringBuilder.append(" present");
      }
      if (states.isNetworkLocationUsable()) {
        stringBuilder.append(" and usable");
      }
      return stringBuilder.toString();
    }
    return "null";
  }

  public final PendingIntent createPendingIntent(
      Class<? extends BroadcastReceiver> broadcastReceiverClass) {
    Intent intent = new Intent(context, broadcastReceiverClass)
        .setAction("rxlocation:update:action");
    // A fixed request code and an explicit component give the same PendingIntent for the same
    // receiver class each time, so stopUpdates can match what requestUpdates registered.
    // FLAG_MUTABLE on Android 12 and later lets the location service attach its result extras.
    return PendingIntent.getBroadcast(
        context,
        /* requestCode */ 1,
        intent,
        /* flags */ PendingIntent.FLAG_UPDATE_CURRENT | (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : 0));
  }

  public final Single<Boolean> requestUpdates(
      LocationRequest request, Class<? extends LocationUpdatesBroadcastReceiver> receiver,
      boolean highPriority) {
    Log2.root.info("requestUpdates");

    PendingIntent pendingIntent = createPendingIntent(receiver);

    // One-shot balanced-power request (a single update, 1 s interval, 100 ms fastest), used only
    // when highPriority is true.
    LocationRequest oneShotRequest = LocationRequest.create();
    oneShotRequest.setNumUpdates(1);
    oneShotRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    oneShotRequest.setInterval(1000L);
    oneShotRequest.setFastestInterval(100L);
    // With highPriority, the one-shot request is registered first and its Single must succeed
    // before the next step; otherwise the chain starts at once with TRUE.
    Single<Boolean> boolSingle = highPriority ? Single.create(
        emitter -> {
          BooleanResultCallback callback = new BooleanResultCallback(emitter);
          client.requestLocationUpdates(oneShotRequest, pendingIntent)
              .addOnSuccessListener(callback).addOnFailureListener(callback);
        }
    ) : Single.just(Boolean.TRUE);
    // The main request goes to the same PendingIntent, and its callback's result becomes the value
    // of the returned Single; the value from the first step is discarded.
    return boolSingle.flatMap(ignored -> Single.create(emitter -> {
      BooleanResultCallback callback = new BooleanResultCallback(emitter);
      client.requestLocationUpdates(request, pendingIntent)
          .addOnSuccessListener(callback).addOnFailureListener(callback);
    }));
  }

  public final Single<Boolean> stopUpdates(Class<? extends LocationUpdatesBroadcastReceiver> receiver) {
    Log2.root.info("stopUpdates");
    var pendingIntent = this.createPendingIntent(receiver);
    // Removal from the fused client is handed to LocationHandler, built from the client and the
    // same PendingIntent.
    Single<Boolean> removeSingle = Single.create(
        new LocationHandler(client, pendingIntent)
    );
    // An error from the fused removal is logged and then replaced by a value via onErrorReturn, so
    // the platform removal below still runs; its own errors are handled the same way.
    return removeSingle
        .doOnSuccess(result -> Log2.root.info("stopUpdates: stopped location updates (%s)", result))
        .doOnError(new AppCallbacks(3))
        .onErrorReturn(new AppCallbacks(19))
        // The same PendingIntent is also removed from the platform's location manager.
        .flatMap(ignored -> Single.fromCallable(() -> {
          ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(pendingIntent);
          return Boolean.TRUE;
        }))
        .doOnError(new AppCallbacks(4))
        .onErrorReturn(new AppCallbacks(20));
  }

  /**
   * The interface getters read differently named fields: getMaxWaitMillis returns minDelayMillis,
   * getFastestIntervalMillis returns intervalMillis, and getUpdateIntervalMillis returns
   * expiryMillis.
   */
  public static final class UpdateParams implements LocationUpdatesRegistry.LocationUpdatesConfig {
    public final LocationRequest request;

    public final Class<? extends NetworkUpdatesBroadcastReceiver> networkReceiverClass;

    @Override
    public final Class<? extends NetworkUpdatesBroadcastReceiver> getReceiverClass() {
      return this.networkReceiverClass;
    }

    /**
     * No interface getter exposes this class; it is reachable only through the field.
     */
    public final Class<? extends LocationUpdatesBroadcastReceiver> locationReceiverClass;
    public final Class<? extends LocationUpdatesRequestWorker> workerClass;

    @Override
    public final Class<? extends LocationUpdatesRequestWorker> getWorkerClass() {
      return this.workerClass;
    }

    public final int priority;

    @Override
    public final int getPriority() {
      return this.priority;
    }

    public long minDelayMillis;

    @Override
    public final long getMaxWaitMillis() {
      return this.minDelayMillis;
    }

    public long intervalMillis;

    @Override
    public final long getFastestIntervalMillis() {
      return this.intervalMillis;
    }

    public long expiryMillis;

    @Override
    public final long getUpdateIntervalMillis() {
      return this.expiryMillis;
    }

    public UpdateParams(
        LocationRequest request,
        Class<? extends LocationUpdatesBroadcastReceiver> locationReceiverClass,
        Class<? extends NetworkUpdatesBroadcastReceiver> networkReceiverClass,
        Class<? extends LocationUpdatesRequestWorker> workerClass,
        int priority, long minDelayMillis, long intervalMillis, long expiryMillis) {
      // These -1 values are overwritten by the arguments a few lines below, so each field ends up
      // with the value passed in.
      this.minDelayMillis = -1;
      this.intervalMillis = -1;
      this.expiryMillis = -1;
      this.request = request;
      this.networkReceiverClass = networkReceiverClass;
      this.locationReceiverClass = locationReceiverClass;
      this.workerClass = workerClass;
      this.priority = priority;
      this.minDelayMillis = minDelayMillis;
      this.intervalMillis = intervalMillis;
      this.expiryMillis = expiryMillis;
    }
  }
}
