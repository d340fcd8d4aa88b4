/*
 * A factory for requests that are not cached. Each request loads the device through ProfileManager
 * and then adds an area subscription there; its result is the new Subscription.
 */
package app.fetch;

import android.content.Context;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import profile.ProfileManager;

/**
 * Requests that add a place subscription, e.g. from a subscription link carrying a geohash.
 */
public final class PlaceRequests {

    private PlaceRequests() {
    }

    /**
     * Adds a place subscription with the given label at coords ([0] latitude, [1] longitude).
     */
    public static Request<Subscription> create(final Context context, final String label, final float[] coords) {
        // Defaults to an active subscription.
        return create(context, label, coords, true);
    }

    /**
     * Adds a place subscription with the given label at coords, switched on or off.
     */
    public static Request<Subscription> create(final Context context, final String label, final float[] coords,
            final boolean active) {
        return new Request<Subscription>() {
            @Override
            public Object call() throws Exception {
                // Does not call super.call(), so this request never waits for predecessors, even
                // when it is used as a dependency.
                final ProfileManager manager = ProfileManager.getInstance(context);
                // The device is loaded before the subscription is added; the returned device
                // itself is not used.
                manager.loadDevice();
                return manager.addAreaSubscription(1, label, coords, active);
            }
        };
    }
}
