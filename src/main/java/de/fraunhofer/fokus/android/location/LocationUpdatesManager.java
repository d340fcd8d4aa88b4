package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.android.gms.location.LocationRequest;

import io.reactivex.internal.operators.single.SingleCreate;
import io.reactivex.internal.operators.single.SingleFlatMap;

import s7.p_2;

/**
 * Process-wide holder of one client, which also builds the broadcast PendingIntents used to
 * register and remove location updates.
 */
public final class LocationUpdatesManager {
  public final Context context;
  public final s3.d client;
  public static LocationUpdatesManager instance;

  public LocationUpdatesManager(Context context) {
    // Keeps only the application context, because the static instance outlives any Activity or
    // receiver that calls getInstance.
    this.context = context.getApplicationContext();
    this.client = new s3.d(context);
  }

  /**
   * Synchronized so that concurrent first calls create only one instance. The context passed on
   * later calls is ignored.
   */
  public static synchronized LocationUpdatesManager getInstance(Context context) {
    if (instance == null) {
      instance = new LocationUpdatesManager(context);
    }
    return instance;
  }

  /**
   * Lists the present/usable flags per source, e.g. "ble present and usable, gps present,
   * network". Returns "null" when the availability or its state object is missing.
   */
  public static String describeAvailability(w3.g_2 availability) {
    if (availability != null && ((w3.h_2) availability.a).f != null) {
      final w3.i_2 states = ((w3.h_2) availability.a).f;
      final StringBuilder stringBuilder = new StringBuilder();
      stringBuilder.append("ble");
      if (states.j) {
        stringBuilder.append(" present");
      }
      if (states.g) {
        stringBuilder.append(" and usable");
      }
      stringBuilder.append(", gps");
      if (states.h) {
        stringBuilder.append(" present");
      }
      if (states.e) {
        stringBuilder.append(" and usable");
      }
      stringBuilder.append(", network");
      if (states.i) {
        stringBuilder.append(" present");
      }
      if (states.f) {
        stringBuilder.append(" and usable");
      }
      return stringBuilder.toString();
    }
    return "null";
  }

  /**
   * Receiver class, action and request code 1 are fixed, so stopUpdates rebuilds an equal
   * PendingIntent and removes what requestUpdates registered. From Android 12 (S) a mutability
   * flag is mandatory; it is mutable there so location extras can be filled in.
   */
  public final PendingIntent createPendingIntent(
      Class<? extends BroadcastReceiver> broadcastReceiverClass) {
    Intent intent = new Intent(context, broadcastReceiverClass)
        .setAction("rxlocation:update:action");
    return PendingIntent.getBroadcast(
        context,
        /* requestCode */ 1,
        intent,
        /* flags */ PendingIntent.FLAG_UPDATE_CURRENT | (
            Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_MUTABLE
                : 0));
  }

  public final SingleFlatMap requestUpdates(
      LocationRequest request, Class<? extends LocationUpdatesBroadcastReceiver> receiver,
      boolean highPriority) {
    Log2.root.info("requestUpdates");

    PendingIntent pendingIntent = createPendingIntent(receiver);

    // A fixed extra request (1000 ms interval) is registered with the same PendingIntent, but only
    // when highPriority is set.
    LocationRequest request2 = LocationRequest.c();
    request2.j = 1;
    m3.a_2.m(102);
    request2.e = 102;
    request2.n(1000L);
    request2.g = 100L;
    // Without highPriority, an immediate TRUE lets the flatMap below run directly.
    p_2 boolSingle = highPriority ? new SingleCreate<>(
        new w2.n(3, client, request2, pendingIntent)
    ) : p_2.d(Boolean.TRUE);
    // The caller's request is registered only after boolSingle succeeds.
    return new SingleFlatMap<>(boolSingle, new w2.n(2, this, request, pendingIntent));
  }

  /**
   * Uses the same PendingIntent as requestUpdates, so removal matches the earlier registration.
   */
  public final e8.g_2 stopUpdates(Class<? extends LocationUpdatesBroadcastReceiver> receiver) {
    Log2.root.info("stopUpdates");
    var pendingIntent = this.createPendingIntent(receiver);
    SingleCreate removeSingle = new SingleCreate<>(
        new v2.g_2(client, pendingIntent)
    );
    e8.c_2 mappedSingle = new e8.c_2<>(removeSingle, new a7.b_2(4));
    e8.b_2 observedSingle = new e8.b_2<>(mappedSingle, new g7.m_2(3));
    e8.g_2 fallbackSingle = new e8.g_2<>(observedSingle, new g7.m_2(19), null);
    SingleFlatMap flatMappedSingle = new SingleFlatMap<>(
        fallbackSingle,
        new e7.c_2(this, 5, pendingIntent));
    e8.b_2 observedResult = new e8.b_2<>(flatMappedSingle, new g7.m_2(4));
    return new e8.g_2<>(observedResult, new g7.m_2(20), null);
  }

  /**
   * Configuration passed to LocationUpdatesRegistry. The interface getters return the fields
   * listed beside them.
   */
  public static final class UpdateParams implements LocationUpdatesRegistry.LocationUpdatesConfig {
    public final LocationRequest request;

    public final Class<? extends NetworkUpdatesBroadcastReceiver> networkReceiverClass;

    @Override
    public final Class<? extends NetworkUpdatesBroadcastReceiver> getReceiverClass() {
      return this.networkReceiverClass;
    }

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
