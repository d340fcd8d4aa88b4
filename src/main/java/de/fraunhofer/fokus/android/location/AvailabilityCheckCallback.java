package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;

public class AvailabilityCheckCallback implements d4.c_2 {
    public final LocationUpdatesManager locationManager;
    public final s7.q_2 callback;

    public AvailabilityCheckCallback(
            final LocationUpdatesManager locationManager,
            final s7.q_2 callback)
    {
        this.locationManager = locationManager;
        this.callback = callback;
    }

    @Override
    public void b(final d4.g_2 task) {
        try {
            Log2.root.info("locationServiceAvailability: services availability: %s",
                    locationManager.describeAvailability((w3.g_2) task.k(ApiException.class)));
            // Any successful task reports the service as available.
            callback.b(new LocationServiceAvailability(true));
        } catch (final ApiException e) {
            // Only RESOLUTION_REQUIRED and 8502 are reported, as unavailable with the exception.
            // Any other status code sends the callback neither a value nor an error.
            switch (e.getStatusCode()) {
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                case 8502:
                    Log2.root.info("locationServiceAvailability: services not available: %s", e.toString());
                    callback.b(new LocationServiceAvailability(e));
                    break;
            }
        }
    }
}
