/*
 * Reads the guardian angel flag from the stored device profile. It can be read at once through
 * value(), or later through the Single that get() returns, which repeats the same read on each
 * subscription.
 */
package settings;

import android.content.Context;

import de.fraunhofer.fokus.android.telderio.profile.Device;

import io.reactivex.Single;
import io.reactivex.SingleObserver;

import profile.ProfileManager;

/**
 * The guardian angel flag: on while the device profile holds an enabled guardian angel
 * subscription (type 0).
 */
public final class FeatureFlags {

    private FeatureFlags() {
    }

    public static FeatureSingle get(final Context context) {
        // Holds the application context when there is one, so an activity passed in is not kept by
        // the Single after it ends; it falls back to the given context when that is null.
        return new FeatureSingle(context.getApplicationContext() != null ? context.getApplicationContext() : context);
    }

    /**
     * Emits the flag when subscribed; value() reads it at once.
     */
    public static final class FeatureSingle extends Single<Boolean> {
        private final Context context;

        FeatureSingle(final Context context) {
            this.context = context;
        }

        public boolean value() {
            final Device device = ProfileManager.getInstance(context).loadDevice();
            // Short-circuits in order: a null device or no type 0 subscription gives false before
            // getSubscription(0, 0) runs, so only the first type 0 subscription decides.
            return device != null && device.getSubscriptionCount(0) > 0 && device.getSubscription(0, 0).isEnabled();
        }

        @Override
        protected void subscribeActual(final SingleObserver<? super Boolean> observer) {
            // Each subscription loads the device again, so a Single kept over time reports the
            // current flag, and an exception from the load reaches the observer as an error.
            Single.fromCallable(this::value).subscribe(observer);
        }
    }
}
