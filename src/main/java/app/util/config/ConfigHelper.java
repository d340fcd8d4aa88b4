/*
 * Static helpers that put a battery-not-low requirement on a job builder and write a
 * configuration's colorMode field directly.
 */
package app.util.config;

import android.app.job.JobInfo;
import android.content.res.Configuration;

public final class ConfigHelper {
    public static void setBatteryNotLow(JobInfo.Builder builder, boolean batteryNotLow) {
        builder.setRequiresBatteryNotLow(batteryNotLow);
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }
}
