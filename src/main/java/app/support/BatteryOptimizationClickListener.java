/*
 * Opens a battery optimization settings screen from the activity given at construction when a
 * dialog button is clicked. The constructor sets requestIgnore to false, so onClick opens the
 * general optimization settings list and attaches no package URI.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;


public final class BatteryOptimizationClickListener implements DialogInterface.OnClickListener {
    public final Activity activity;
    public final boolean requestIgnore;

    public BatteryOptimizationClickListener(Activity mainActivity) {
        this.activity = mainActivity;
        this.requestIgnore = false;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        Intent intent = new Intent();
        boolean requestIgnore = this.requestIgnore;
        intent.setAction(requestIgnore ? "android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS"
                : "android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
        Context context = this.activity;
        if (requestIgnore) {
            // The per-app request action must name the target app, so the data is a package: URI
            // built from the cached package name.
            intent.setData(Uri.parse("package:" + DeviceInfo.getPackageName(context)));
        }
        context.startActivity(intent);
    }
}
