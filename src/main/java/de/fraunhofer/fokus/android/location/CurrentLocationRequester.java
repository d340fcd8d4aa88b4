package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.os.WorkSource;

import com.google.android.gms.location.LocationRequest;

import d4.s_2;

public class CurrentLocationRequester implements s7.i_2 {
    public final LocationUpdatesManager locationManager;
    public final int priority;

    public CurrentLocationRequester(final LocationUpdatesManager locationManager) {
        this.locationManager = locationManager;
        // The priority is fixed to balanced power accuracy; no constructor accepts another value.
        this.priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
    }

    @Override
    public void e(final s7.g_2 emitter) {
        try {
            final com.google.android.gms.common.api.b_2 client = locationManager.client;
            m3.a_2.m(priority);
            final w3.a_2 request = new w3.a_2(60000L, 0, priority, Long.MAX_VALUE, false, 0, null, new WorkSource(null), null);
            final f3.l_2.a_2 builder = new f3.l_2.a_2<>();
            builder.a = new y9.d(request, 6, null);
            builder.d = 2415;
            final s_2 task = client.b(0, builder.a());
            // Both listeners settle the same emitter. The success listener completes it even when
            // the location is null.
            task.f(d4.i_2.a, new CurrentLocationCallback(0, emitter));
            task.c(new CurrentLocationErrorCallback(0, emitter));
        }
        catch( final SecurityException exception ) {
            Log2.root.warnWithException(exception, "currentLocation");
            emitter.c(exception);
        }
    }
}
