/*
 * Holds shared location defaults: a 180000 ms update interval that also serves as the fastest
 * interval, a 300000 ms maximum wait, a one-day span of 86400000 ms and a 250 m minimum distance.
 */
package de.fraunhofer.fokus.android.location;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public abstract class LocationDefaults {

    public static final int DEFAULT_FLAGS = 0;

    public Context context;

    public final long fastestIntervalMillis = LocationDefaults.DEFAULT_INTERVAL_MS;

    public float minDistanceMeters = 250.0F;

    public static final long DEFAULT_INTERVAL_MS = TimeUnit.MINUTES.toMillis(3);
    private static final long DEFAULT_MAX_WAIT_MS = TimeUnit.MINUTES.toMillis(5);
    private static final long ONE_DAY_MS = TimeUnit.DAYS.toMillis(1);

    /**
     * Starts at -1 and, being static, is shared by every instance of every subclass.
     */
    private static final AtomicInteger locationUpdatesPriority = new AtomicInteger(-1);

    public SharedPreferences preferences = null;
}
