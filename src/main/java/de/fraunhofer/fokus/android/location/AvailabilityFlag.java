package de.fraunhofer.fokus.android.location;

/**
 * Flags the availability of location services.
 */
public final class AvailabilityFlag {

    /**
     * Immutable; doWork stores false when the input holds no Boolean flag.
     */
    public final boolean available;

    public AvailabilityFlag(final boolean available)
    {
        this.available = available;
    }
}
