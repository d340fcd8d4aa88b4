/*
 * Chooses what the main activity shows after a failed content update, by the kind of error. A
 * RestException with a known device still runs the normal start path, so the pages open with the
 * stored data. Without a device, and for the other error kinds, the splash screen stays and shows
 * a retry message that matches the error.
 */
package app.ui.detail;

import android.content.Intent;
import android.os.Build;

import app.support.DeviceInfo;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.ui.MainActivity;
import de.fraunhofer.fokus.android.util.net.RestException;

import java.io.IOException;

public final class ErrorDisplayTask implements Runnable {
    public final MainActivity activity;
    public final Throwable error;
    public final Intent intent;
    public final boolean startFound;

    public ErrorDisplayTask(MainActivity activity, Throwable error, Intent intent) {
        this.activity = activity;
        this.error = error;
        this.startFound = true;
        this.intent = intent;
    }

    @Override
    public void run() {
        // Setting appStart first makes the start path below run on this attempt, and leaves it set
        // for a later AppStartTask whenever that path is not taken.
        this.activity.appStart = true;
        if ((this.error instanceof RestException)) {
            if (this.activity.device != null) {
                this.activity.enableDrawerSettings(true);
                this.activity.preparePages();
                if (this.activity.appStart) {
                    if (this.startFound) {
                        this.activity.removeSplashScreen();
                    }

                    this.activity.prepareForDisplay(this.intent);
                    this.activity.appStart = false;
                }
            }
            else {
                this.activity.setSplashScreenInfo(R.string.cannot_connect_retry_later);
            }
        }
        else if ((this.error instanceof IOException)) {
            // A permission value of 0 means granted, and before API 23 it is taken as granted.
            // Example: a denied permission gives the retry-later text, because the network state
            // is not read. A granted permission with no network gives the switch-on-network text.
            int permission = Build.VERSION.SDK_INT >= 23 ? this.activity.checkSelfPermission("android.permission.ACCESS_NETWORK_STATE") : 0;
            if (permission != 0 || DeviceInfo.isNetworkAvailable(this.activity)) {
                this.activity.setSplashScreenInfo(R.string.cannot_connect_retry_later);
            }
            else {
                this.activity.setSplashScreenInfo(R.string.no_network_switch_on_and_retry);
            }
        }
        else if ((this.error instanceof IllegalStateException)) {
            this.activity.setSplashScreenInfo(R.string.cannot_connect_retry_later);
        }
        else {
            this.activity.setSplashScreenInfo(R.string.unexpected_error_retry);
        }
    }
}
