/*
 * Shared timing values in milliseconds, and fixed string lists that classify alerts by severity
 * and by hazard category.
 */
package service;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

public final class AlertConstants {

    /**
     * 15 minutes, i.e. 900000 ms.
     */
    public static final long shortInterval = TimeUnit.MINUTES.toMillis(15L);

    /**
     * 6 hours, i.e. 21600000 ms.
     */
    public static final long longInterval = TimeUnit.HOURS.toMillis(6L);

    /**
     * How long a sent spell report can be retracted: 1 hour, i.e. 3600000 ms.
     */
    public static final long FEEDBACK_TIMEOUT = TimeUnit.HOURS.toMillis(1L);

    /**
     * Arrays.asList gives a fixed-size list: entries may not be added or removed.
     */
    public static final List<String> severeLevels = Arrays.asList("severe", "extreme");

    public static final List<String> hazardCategories = Arrays.asList(
            "chemical",
            "damOverflow",
            "damBreach",
            "earthquake",
            "storm",
            "hazmat",
            "thunderstorm",
            "flood",
            "highWater",
            "stormSurge",
            "warfareMater"
    );
}
