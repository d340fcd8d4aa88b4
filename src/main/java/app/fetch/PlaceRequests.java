package app.fetch;

import android.content.Context;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import profile.ProfileManager;

/**
 * Requests that add a place subscription, e.g. from a subscription link carrying a geohash.
 */
public final class PlaceRequests {

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";

    private PlaceRequests() {
    }

    /**
     * Adds a place subscription with the given label at coords ([0] latitude, [1] longitude).
     */
    public static Request<Subscription> create(final Context context, final String label, final float[] coords) {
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
                final ProfileManager manager = ProfileManager.getInstance(context);
                manager.loadDevice();
                return manager.addAreaSubscription(1, label, coords, active);
            }
        };
    }

    /**
     * Decodes a geohash to the centre of its cell: {latitude, longitude}.
     */
    public static float[] decodeGeohash(final String hash) {
        double[] lat = {-90, 90};
        double[] lng = {-180, 180};
        boolean even = true;
        for (int i = 0; i < hash.length(); i++) {
            final int cd = BASE32.indexOf(hash.charAt(i));
            if (cd < 0) {
                throw new IllegalArgumentException("invalid geohash " + hash);
            }
            for (int mask = 16; mask != 0; mask >>= 1) {
                final double[] range = even ? lng : lat;
                final double mid = (range[0] + range[1]) / 2;
                if ((cd & mask) != 0) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                even = !even;
            }
        }
        return new float[] {(float) ((lat[0] + lat[1]) / 2), (float) ((lng[0] + lng[1]) / 2)};
    }
}
