package app.ui.detail;

import android.view.View;

import app.log.Log2;
import app.notification.NotificationRingerHelper;

import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

public final class NotificationSettingsClickListener implements android.view.View.OnClickListener {
    public final int requirements;
    public final MainActivity activity;

    public NotificationSettingsClickListener(MainActivity activity, int requirements) {
        this.activity = activity;
        this.requirements = requirements;
    }

    @Override
    public void onClick(View view) {
        Log2.root.debug("onResume: opening notification settings", new Object[0]);
        // If bit 1 or bit 4 of requirements is set, the general notification
        // settings open with a null channel. Otherwise the settings for that one channel id open.
        if ((this.requirements & 1) != 0 || (this.requirements & 4) != 0) {
            NotificationRingerHelper.openNotificationSettings(this.activity, null);
        }
        else {
            NotificationRingerHelper.openNotificationSettings(this.activity, "0:warnings:notification:channel:v2");
        }
    }
}
