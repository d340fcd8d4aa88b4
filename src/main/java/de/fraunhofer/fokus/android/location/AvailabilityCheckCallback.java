/*
 * Settles a Single with the outcome of a location settings check. A completed task gives an
 * available LocationServiceAvailability and is logged through the manager's describeAvailability.
 * An ApiException is sorted by status code into either an unavailable result carrying the
 * exception or an error. The manager is used only for that log text, and each instance serves one
 * emitter and one task.
 */
package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import io.reactivex.SingleEmitter;

public class AvailabilityCheckCallback implements OnCompleteListener<LocationSettingsResponse> {
    public final LocationUpdatesManager locationManager;
    public final SingleEmitter<LocationServiceAvailability> callback;

    public AvailabilityCheckCallback(
            final LocationUpdatesManager locationManager,
            final SingleEmitter<LocationServiceAvailability> callback)
    {
        this.locationManager = locationManager;
        this.callback = callback;
    }

    @Override
    public void onComplete(final Task<LocationSettingsResponse> task) {
        try {
            // getResult(ApiException.class) rethrows a failed task's ApiException, so evaluating
            // the log argument is also the success test; if it throws, nothing is logged and
            // onSuccess is skipped.
            Log2.root.info("locationServiceAvailability: services availability: %s",
                    locationManager.describeAvailability(task.getResult(ApiException.class)));
            callback.onSuccess(new LocationServiceAvailability(true));
        } catch (final ApiException e) {
            // RESOLUTION_REQUIRED and 8502 are reported as unavailable with the exception. Any
            // other status code is passed on as an error, so the callback always ends.
            switch (e.getStatusCode()) {
                case CommonStatusCodes.RESOLUTION_REQUIRED:
                case 8502:
                    Log2.root.info("locationServiceAvailability: services not available: %s", e.toString());
                    callback.onSuccess(new LocationServiceAvailability(e));
                    break;
                default:
                    callback.onError(e);
                    break;
            }
        }
    }
}
