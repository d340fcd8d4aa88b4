/*
 * Handles broadcasts from the network callback set up by NetworkCallbackRegistrar and asks for
 * location updates again once a network is reported. For the expected action on Android 5.1 (API
 * 22) and later, it reads the network and request extras. When a network is present and the
 * subclass's shouldRequestUpdates agrees, it calls LocationUpdatesManager.requestUpdates without
 * high priority, using the subclass's request and receiver class. Static fields throttle this
 * across all instances.
 */
package de.fraunhofer.fokus.android.location;

import app.feedback.AppCallbacks;
import app.log.Log2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;

import com.google.android.gms.location.LocationRequest;

import io.reactivex.Single;

import java.util.concurrent.TimeUnit;

public abstract class NetworkUpdatesBroadcastReceiver extends BroadcastReceiver {

  @Override
  public void onReceive(Context context, Intent intent) {
    if (intent != null) {
      Log2.root.info("received intent: action %s", intent.getAction());
    } else {
      Log2.root.info("received null intent!");
    }
    if (intent != null && RECEIVER_ACTION_PROCESS_NETWORK_UPDATES.equals(intent.getAction())) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {

        Network network = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK);
        NetworkRequest networkRequest = intent.getParcelableExtra(
            ConnectivityManager.EXTRA_NETWORK_REQUEST);

        // A broadcast without a network extra is only logged and triggers no request.
        if (network != null) {
          Log2.root.info("network %s available for request %s",
              network, networkRequest);

          if (shouldRequestUpdates(context)) {
            boolean requestUpdates;
            // The throttle fields are static and shared by every instance. Updates are requested
            // only when more than minIntervalMillis (10 s) have passed since lastRequestTime.
            synchronized (NetworkUpdatesBroadcastReceiver.class) {
              long now = System.currentTimeMillis();
              // lastRequestTime starts at 0, so the first check passes. After a success at time t,
              // a broadcast at t + 5 s is skipped (t + 10000 is not below t + 5000) and one at t +
              // 11 s passes; failed requests leave the time unchanged, so they do not block the
              // next try.
              requestUpdates = lastRequestTime + minIntervalMillis < now;
            }
            if (requestUpdates) {
              Log2.root.info("requesting location updates");
              LocationUpdatesManager manager = LocationUpdatesManager.getInstance(context);
              try {
                Single<Boolean> updates = manager
                    .requestUpdates(
                        getLocationRequest(),
                        getLocationReceiverClass(),
                        false);
                updates.subscribe(result -> {
                  Log2.root.info("requesting location updates successful");
                  // The time of the last successful request feeds the throttle above.
                  synchronized (NetworkUpdatesBroadcastReceiver.class) {
                    lastRequestTime = System.currentTimeMillis();
                  }
                }, new AppCallbacks(7));
              } catch (SecurityException ex) {
                Log2.root.errorWithException(ex, "could not request location updates");
              }
            }
          }
        } else {
          Log2.root.info("network unavailable for request %s", networkRequest);
        }
      } else
        Log2.root.info("cannot read network info from intent with Android < L MR1");
    }
  }

  public abstract boolean shouldRequestUpdates(Context context);

  public abstract LocationRequest getLocationRequest();

  public abstract Class<? extends LocationUpdatesBroadcastReceiver> getLocationReceiverClass();

  public NetworkUpdatesBroadcastReceiver() {
  }

  /**
   * Package-private action string that NetworkCallbackRegistrar also puts on its intent, so the
   * two sides match.
   */
  static final String RECEIVER_ACTION_PROCESS_NETWORK_UPDATES =
      "de.fraunhofer.fokus.android.location.NetworkUpdatesBroadcastReceiver.action.PROCESS_NETWORK_UPDATES";
  /**
   * Same value as the request code NetworkCallbackRegistrar passes to PendingIntent.getBroadcast.
   */
  public static final int requestCode = 0;
  public static long lastRequestTime = 0;
  /**
   * Public, static and non-final, so assigning it changes the throttle for every instance.
   */
  public static long minIntervalMillis = TimeUnit.SECONDS.toMillis(10);
}
