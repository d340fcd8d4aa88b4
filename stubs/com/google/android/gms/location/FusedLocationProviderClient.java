/*
 * Stand-in for the Play services fused location provider client
 * (com.google.android.gms.location.FusedLocationProviderClient). The Play services app is not
 * here, so the work is done by android.location.LocationManager: a request's priority picks the
 * provider (100 gps, 102 network, 104/105 passive; the first one present of that, gps, network,
 * passive), updates go to the caller's PendingIntent (LocationManager adds the fix as
 * KEY_LOCATION_CHANGED, which LocationResult reads), and each call answers with a Task as the
 * real client does. Without a location permission it throws SecurityException.
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.SystemClock;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class FusedLocationProviderClient {
    private final Context context;

    FusedLocationProviderClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    private LocationManager locationManager() {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private void checkPermission() {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Client must have ACCESS_COARSE_LOCATION or ACCESS_FINE_LOCATION permission");
        }
    }

    private String providerFor(int priority) {
        String preferred;
        switch (priority) {
            case LocationRequest.PRIORITY_HIGH_ACCURACY:
                preferred = LocationManager.GPS_PROVIDER;
                break;
            case LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY:
                preferred = LocationManager.NETWORK_PROVIDER;
                break;
            default:
                preferred = LocationManager.PASSIVE_PROVIDER;
                break;
        }
        List<String> present = locationManager().getAllProviders();
        for (String provider : new String[]{preferred, LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (present.contains(provider)) {
                return provider;
            }
        }
        return LocationManager.PASSIVE_PROVIDER;
    }

    public Task<Void> requestLocationUpdates(LocationRequest request, PendingIntent pendingIntent) {
        checkPermission();
        LocationManager manager = locationManager();
        String provider = providerFor(request.getPriority());
        // Only numUpdates of exactly 1 gives a single update; fastest interval and maximum wait
        // time are ignored here, while the Play services client uses them to limit and batch
        // deliveries.
        if (request.getNumUpdates() == 1) {
            manager.requestSingleUpdate(provider, pendingIntent);
        } else {
            manager.requestLocationUpdates(provider, request.getInterval(), request.getSmallestDisplacement(), pendingIntent);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeLocationUpdates(PendingIntent pendingIntent) {
        locationManager().removeUpdates(pendingIntent);
        return Tasks.forResult(null);
    }

    public Task<Location> getLastLocation() {
        checkPermission();
        Location best = null;
        for (String provider : locationManager().getAllProviders()) {
            Location location = locationManager().getLastKnownLocation(provider);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return Tasks.forResult(best);
    }

    public Task<Location> getCurrentLocation(CurrentLocationRequest request, CancellationToken token) {
        checkPermission();
        LocationManager manager = locationManager();
        String provider = providerFor(request.getPriority());
        Location last = manager.getLastKnownLocation(provider);
        if (last != null && SystemClock.elapsedRealtimeNanos() - last.getElapsedRealtimeNanos() <= request.getMaxUpdateAgeMillis() * 1000000L) {
            return Tasks.forResult(last);
        }
        TaskCompletionSource<Location> source = new TaskCompletionSource<>();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            CancellationSignal signal = new CancellationSignal();
            if (token != null) {
                token.onCanceledRequested(signal::cancel);
            }
            manager.getCurrentLocation(provider, signal, Runnable::run, source::trySetResult);
        } else {
            // Below Android R this stub completes with the provider's last fix, which here is too
            // old or null, instead of obtaining a fresh fix as the Play services client does.
            source.trySetResult(last);
        }
        return source.getTask();
    }
}
