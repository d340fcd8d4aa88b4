/*
 * Static helpers for the alert views. Their only state is the icon map, which is filled once when
 * the class loads.
 */
package util;

import android.content.Context;

import app.alert.ResourceUtil;

import de.quadeza.telderio.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

/**
 * Pixel sizes, alert icons and day boundaries for the alert views.
 */
public final class DensityUtils {

	/**
	 * Icon backgrounds by content type ("clear", "info") and by severity of warnings.
	 */
	public static final HashMap<String, Integer> iconResources = new HashMap<>();

	static {
		iconResources.put("clear", R.drawable.bg_status_indicator_severity_none);
		iconResources.put("info", R.drawable.bg_status_indicator_severity_info);
		// minor maps to the info background, so minor warnings look like info items.
		iconResources.put("minor", R.drawable.bg_status_indicator_severity_info);
		iconResources.put("moderate", R.drawable.bg_status_indicator_severity_moderate);
		iconResources.put("severe", R.drawable.bg_status_indicator_severity_severe);
		iconResources.put("extreme", R.drawable.bg_status_indicator_severity_extreme);
	}

	public static int dpToPx(Context context, int dp) {
		// The float product is rounded to the nearest pixel: 10 dp at density 1.5 gives 15, and 3
		// dp at 1.5 gives 4.5, which rounds to 5.
		return Math.round(dp * context.getResources().getDisplayMetrics().density);
	}

	/**
	 * The drawable "icn_" plus the event code in lower case; icn_sonderfall when there is none.
	 */
	public static int getEventIconResource(Context context, String eventCode) {
		int id = 0;
		if (eventCode != null) {
			// Any character outside a–z, 0–9 and underscore becomes an underscore, so
			// "Storm-Flood" looks up icn_storm_flood. A result of 0 means there is no drawable of
			// that name.
			id = ResourceUtil.getImageResourceId(context, "icn_" + eventCode.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9_]", "_"));
		}
		return id != 0 ? id : R.drawable.icn_sonderfall;
	}

	/**
	 * Sets hour, minute, second and millisecond to zero.
	 */
	public static void truncateToDay(Calendar calendar) {
		// Uses HOUR_OF_DAY rather than HOUR, so afternoon times also go back to midnight. The date
		// and time zone are left as they were.
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
	}
}
