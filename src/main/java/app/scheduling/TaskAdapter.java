/*
 * RxJava mapping function whose branch is picked by kind: kind 2 writes a location into a
 * subscription, and any other kind turns a boolean into a permission check result. first, second
 * and the argument are cast to the chosen branch's types, so a mismatched instance throws
 * ClassCastException.
 */
package app.scheduling;

import app.log.Log2;

import android.location.Location;

import app.telderio.handlers.LocationHelper;

import app.support.PermissionsManager;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import io.reactivex.Single;
import io.reactivex.functions.Function;

public final class TaskAdapter implements Function {
    public final int kind;
    public final Object first;
    public final Object second;
    public TaskAdapter(Object first, int kind, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override
    public final Object apply(Object arg) {
        switch (this.kind) {
            case 2: {
                String id = (String) this.first;
                Location location = (Location) this.second;
                Subscription subscription = (Subscription) arg;
                int h = LocationHelper.MAX_RETRIES;
                Log2.root.info("updateSubscription %s: location in service area %s", id, true);
                // The coordinates are narrowed to float, which keeps about seven significant
                // digits, so a latitude of 52.123456789 is stored as roughly 52.123457. The same
                // subscription object is changed and returned.
                subscription.setCoordinates(new float[]{(float) location.getLatitude(), (float) location.getLongitude()});
                return subscription;
            }
            default: {
                PermissionsManager permissionsManager = (PermissionsManager) this.first;
                String[] permissions = (String[]) this.second;
                // A false argument skips the permission check and yields a Single of false.
                if (((Boolean) arg).booleanValue()) {
                    return PermissionsManager.createAnyOf(permissionsManager.checkPermissions(2, permissions), permissions);
                }
                return Single.just(false);
            }
        }
    }
}
