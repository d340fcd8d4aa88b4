/*
 * Arranges for a receiver class to get a broadcast with the process-network-updates action when a
 * cellular, Wi-Fi or Ethernet network becomes available. This works on Android 6.0 (API 23) and
 * later; below that, or without a connectivity manager, it only logs.
 */
package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Build;

public final class NetworkCallbackRegistrar {
  public static void registerNetworkCallback(
      Context context, Class<? extends NetworkUpdatesBroadcastReceiver> receiverClass) {
    var appContext = context.getApplicationContext();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      ConnectivityManager connectivityManager =
          (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

      if (connectivityManager != null) {
        // Several transport types in one request match a network that has any of them.
        NetworkRequest networkRequest = new NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR)
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET)
            .build();

        Intent intent = new Intent(appContext, receiverClass)
            .setAction(
                NetworkUpdatesBroadcastReceiver.RECEIVER_ACTION_PROCESS_NETWORK_UPDATES);

        // reuse an existing pending intent if there is one
        PendingIntent pendingIntent = PendingIntent
            .getBroadcast(appContext, 0, intent,
                          PendingIntent.FLAG_NO_CREATE |
                              (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));

        if (pendingIntent == null) {
          pendingIntent = PendingIntent.getBroadcast(
              appContext, 0, intent,
              PendingIntent.FLAG_UPDATE_CURRENT |
                  (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : 0));
        }

        // Unregistering first means repeated calls (one for each location broadcast while offline)
        // keep a single callback for this PendingIntent instead of adding more.
        connectivityManager.unregisterNetworkCallback(pendingIntent);
        connectivityManager.registerNetworkCallback(networkRequest, pendingIntent);
      } else
        Log2.root.warn("no connectivity manager");
    } else
      Log2.root.info("cannot use network callbacks with Android < M");
  }

}
