/*
 * Stand-in for the Play services location settings client
 * (com.google.android.gms.location.SettingsClient): answers whether location can be had from the
 * providers of android.location.LocationManager. Fails with a ResolvableApiException
 * (RESOLUTION_REQUIRED) when neither gps nor network is on, as the real one asks for a change then.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.LocationManager;

import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.List;

public class SettingsClient {
    private final Context context;

    SettingsClient(Context context) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * The request is never read: the check passes whenever gps or network is on, and BLE is always
     * reported false, whereas Play services weighs the requested priorities and BLE need before
     * asking for a change.
     */
    public Task<LocationSettingsResponse> checkLocationSettings(LocationSettingsRequest request) {
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        List<String> present = manager.getAllProviders();
        boolean gpsPresent = present.contains(LocationManager.GPS_PROVIDER);
        boolean networkPresent = present.contains(LocationManager.NETWORK_PROVIDER);
        boolean gpsUsable = gpsPresent && manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean networkUsable = networkPresent && manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gpsUsable && !networkUsable) {
            return Tasks.forException(new ResolvableApiException(new Status(CommonStatusCodes.RESOLUTION_REQUIRED)));
        }
        return Tasks.forResult(new LocationSettingsResponse(
                new LocationSettingsStates(gpsUsable, networkUsable, false, gpsPresent, networkPresent, false)));
    }
}
