/*
 * Location defaults subclass that adds a ProfileManager slot, filled by DispatchingCallback kind
 * 0, and starts with a minimum distance of zero meters.
 */
package app.telderio.handlers;

import de.fraunhofer.fokus.android.location.LocationDefaults;

import profile.ProfileManager;

public final class LocationHelper extends LocationDefaults {
    public static final int MAX_RETRIES;
    public ProfileManager settings;

    static {
        MAX_RETRIES = 0;
    }

    public LocationHelper() {
        this.minDistanceMeters = Math.abs(0.0f);
    }
}
