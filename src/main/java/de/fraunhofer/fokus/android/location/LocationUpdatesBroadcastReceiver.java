/*
 * Receives fused location broadcasts and hands chosen results or availability changes to a
 * one-time background worker. The first onReceive on an instance stores the application context
 * and runs the subclass initializer. If the subclass needs a network and none is present, it
 * registers a network callback. It then decides whether to start the worker: forced results and
 * availability broadcasts always do, and other results only when checkIntentParameters accepts
 * them against the position, accuracy and time kept in private shared preferences. After a worker
 * is started for a result, that location is written back to the same preferences, so the next
 * check compares against it.
 */
package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;

import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.support.DeviceInfo;

import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationResult;

import de.fraunhofer.fokus.android.telderio.service.MyLocationUpdatesWorker;

import java.util.Collections;
import java.util.HashMap;

public abstract class LocationUpdatesBroadcastReceiver extends BroadcastReceiver {
  /**
   * Also serves as the initialized flag: it is null until the first onReceive on this instance,
   * and initialize runs only in that call.
   */
  public Context appContext;

  public abstract Class<? extends NetworkUpdatesBroadcastReceiver> getNetworkReceiverClass();

  public abstract boolean isForeground();

  public abstract void initialize();

  public abstract void onLocationAccepted();

  public abstract boolean isNetworkRequired();

  public abstract void onUpdateStarting();

  @Override
  public void onReceive(Context context, Intent intent) {
    var initializationRequired = appContext == null;
    if (initializationRequired) {
      appContext = context.getApplicationContext();
    }
    // Runs after appContext is assigned, so subclass initialization can already use it.
    if (initializationRequired) {
      initialize();
    }

    var shouldStartWorker = false;

    // Holds lasttime, latitude, longitude and accuracy of the last result handed to the worker;
    // checkIntentParameters reads them and the end of onReceive writes them.
    var prefs = context.getSharedPreferences("LocationUpdatesBroadcastReceiver", Context.MODE_PRIVATE);

    var appState = isForeground() ? "foreground" : "background";
    Log2.root.info("receive in %s", appState);

    if (intent != null) {
      Log2.root.info("received intent: action %s; has result %s, has availability %s",
          intent.getAction(), LocationResult.hasResult(intent), LocationAvailability.hasLocationAvailability(intent));
    } else {
      Log2.root.info("received null intent!");
    }

    // if network updates are required and temporarily no network available
    if (isNetworkRequired() && !DeviceInfo.isNetworkAvailable(context)) {
      Log2.root.info(
          "currently no network; will renew location updates when network gets available again");
      NetworkCallbackRegistrar.registerNetworkCallback(context, getNetworkReceiverClass());
    }

    // The action matches the one set by LocationUpdatesManager.createPendingIntent; broadcasts
    // with any other action are only logged.
    if (intent != null &&
        "rxlocation:update:action".equals(intent.getAction())) {
      if (LocationResult.hasResult(intent)) {
        LocationResult locationResult = LocationResult.extractResult(intent);
        Bundle intentExtras = intent.getExtras();

        Log2.root.debug("onReceive: intent has locationResult %s", locationResult);

        // A true forceUpdate extra skips the stored-value checks and also skips
        // onLocationAccepted.
        if (intentExtras != null && intentExtras.getBoolean("forceUpdate", false)) {
          shouldStartWorker = true;
        } else if (checkIntentParameters(intent, prefs)) {
          onLocationAccepted();
          shouldStartWorker = true;
        }
      } else if (LocationAvailability.hasLocationAvailability(intent)) {
        shouldStartWorker = true;
      }
    }

    if (shouldStartWorker) {
      onUpdateStarting();

      // A result takes precedence over availability, as in the decision above; the intent is
      // non-null here because shouldStartWorker is set only inside the non-null branch.
      if (LocationResult.hasResult(intent)) {
        LocationResult locationResult = LocationResult.extractResult(intent);
        Log2.root.info("starting worker with location %s", locationResult.getLastLocation());
        var location1 = locationResult.getLastLocation();
        // Worker input has type "location", coordinates, provider and the fix time in epoch
        // milliseconds; accuracy is added only when the location has one, so the worker can
        // receive input without that key.
        var dataMap = new HashMap<String, Object>();
        dataMap.put("type", "location");
        dataMap.put("latitude", location1.getLatitude());
        dataMap.put("longitude", location1.getLongitude());
        dataMap.put("provider", location1.getProvider());
        dataMap.put("time", location1.getTime());
        if (location1.hasAccuracy()) {
          dataMap.put("accuracy", location1.getAccuracy());
        }
        Data data =
            new Data.Builder().putAll(dataMap).build();

        // Each started broadcast enqueues a separate one-time request for the same worker class.
        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MyLocationUpdatesWorker.class);
        builder.setInputData(data);
        OneTimeWorkRequest worker = builder.build();
        WorkManager.getInstance(context)
            .enqueue(Collections.singletonList(worker));
      } else if (LocationAvailability.hasLocationAvailability(intent)) {
        boolean hasAvailability = LocationAvailability.hasLocationAvailability(intent);
        LocationAvailability locationAvailability = null;
        if (hasAvailability) {
          try {
            locationAvailability = LocationAvailability.extractLocationAvailability(intent);
          } catch (ClassCastException ignored) {

          }
        }
        // A missing or unreadable availability counts as unavailable.
        boolean available = locationAvailability != null && locationAvailability.isLocationAvailable();
        Log2.root.info("starting worker with location availability %s",
            available);
        var dataMap = new HashMap<String, Object>();
        dataMap.put("type", "location_availability");
        dataMap.put("location_available", available);
        Data data =
            new Data.Builder().putAll(dataMap).build();

        OneTimeWorkRequest.Builder builder = new OneTimeWorkRequest.Builder(MyLocationUpdatesWorker.class);
        builder.setInputData(data);
        OneTimeWorkRequest worker = builder.build();
        WorkManager.getInstance(context)
            .enqueue(Collections.singletonList(worker));
      }

      // Stored for forced results too, and after the worker is enqueued. Coordinates are narrowed
      // to float, matching the float comparison in checkIntentParameters, and lasttime is the
      // receive time, not the fix time.
      if (LocationResult.hasResult(intent)) {
        Log2.root.debug("storeIntentParameters");
        Location location1 = LocationResult.extractResult(intent).getLastLocation();
        prefs.edit()
            .putLong("lasttime", System.currentTimeMillis())
            .putFloat("latitude", (float) location1.getLatitude())
            .putFloat("longitude", (float) location1.getLongitude())
            .putFloat("accuracy", location1.getAccuracy())
            .apply();
      }

    }
  }

  // accepts a result if it is more accurate, at another position or old enough compared to the stored one
  private boolean checkIntentParameters(Intent intent, SharedPreferences prefs) {
    Log2.root.debug("checkIntentParameters");
    if (!LocationResult.hasResult(intent)) {
      Log2.root.debug("checkIntentParameters: ignoring intent");
      return false;
    }
    Location location = LocationResult.extractResult(intent).getLastLocation();
    // With nothing stored, lasttime is 0, so age equals the current epoch time and always exceeds
    // 1000 ms.
    long lastTime = prefs.getLong("lasttime", 0L);
    long age = System.currentTimeMillis() - lastTime;
    // The stored accuracy defaults to Float.MAX_VALUE, so the first result with accuracy passes;
    // for example, stored 20 m and new 15 m passes, while new 25 m falls through to the position
    // check.
    if (location.hasAccuracy()
        && location.getAccuracy() < prefs.getFloat("accuracy", Float.MAX_VALUE)) {
      Log2.root.debug("checkIntentParameters: different accuracy");
      return true;
    }
    // Each coordinate is compared in float against a threshold of 1e-5 degrees, and the defaults
    // are 0.0; for example, stored latitude 52.5 and new 52.50002 differ by about 2e-5, so the
    // result is accepted.
    if (Math.abs((float) location.getLongitude() - prefs.getFloat("longitude", 0.0F)) > 1e-05
        || Math.abs((float) location.getLatitude() - prefs.getFloat("latitude", 0.0F)) > 1e-05) {
      Log2.root.debug("checkIntentParameters: different location");
      return true;
    }
    // Same position and no better accuracy: the result is rejected only if the last one was stored
    // within 1000 ms; for example, 500 ms ago is rejected and 1500 ms ago is accepted.
    if (age <= 1000L) {
      Log2.root.debug("checkIntentParameters: ignoring intent");
      return false;
    }
    Log2.root.debug("checkIntentParameters: age ok");
    return true;
  }
}
