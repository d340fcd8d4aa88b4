package app.ui.detail;

import android.view.View;

import app.log.Log2;
import app.notification.NotificationRingerHelper;

import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

public final class NotificationSettingsClickListener implements android.view.View.OnClickListener {
    public final int returnToLocationPermissions;
    public final MainActivity activity;

    public NotificationSettingsClickListener(MainActivity activity, int returnToLocationPermissions) {
        this.activity = activity;
        this.returnToLocationPermissions = returnToLocationPermissions;
    }

    @Override
    public void onClick(View view) {
        Log2.root.debug("onResume: opening notification settings", new Object[0]);
        // If bit 1 or bit 4 of returnToLocationPermissions is set, the general notification
        // settings open with a null channel. Otherwise the settings for that one channel id open.
        if ((this.returnToLocationPermissions & 1) != 0 || (this.returnToLocationPermissions & 4) != 0) {
            NotificationRingerHelper.openNotificationSettings(this.activity, null);
        }
        else {
            NotificationRingerHelper.openNotificationSettings(this.activity, "0:warnings:notification:channel:v2");
        }
    }
}
