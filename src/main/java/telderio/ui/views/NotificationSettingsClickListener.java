/*
 * Dialog button handler that opens a system settings screen for the drawer's activity, and does
 * nothing while that activity is null. With channelSettings false it opens the notification-policy
 * access screen on any API level. With channelSettings true it opens the settings of one fixed
 * notification channel of this app on API 26 to 29, and the Do Not Disturb priority settings on
 * API 30 and above. Below API 26 it opens nothing.
 */
package telderio.ui.views;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;

import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;

public final class NotificationSettingsClickListener implements DialogInterface.OnClickListener {

    public final DrawerSettingsView settingsView;
    public final boolean channelSettings;

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        DrawerSettingsView settingsView = this.settingsView;
        if (channelSettings) {
            int sdk = Build.VERSION.SDK_INT;
            if (sdk >= 26) {
                // API 26 to 29 takes the channel screen, and only when the activity is set; API 30
                // and above is the else-if further down.
                if (sdk < 30) {
                    if (settingsView.activity != null) {
                        if (sdk >= 26) {
                            // The package extra names this app, and the channel extra picks which
                            // of its channels the screen shows.
                            Intent intent = new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS")
                                    .putExtra("android.provider.extra.APP_PACKAGE", settingsView.activity.getPackageName())
                                    .putExtra("android.provider.extra.CHANNEL_ID", "0:warnings:notification:channel:v2");
                            settingsView.activity.startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            if (settingsView.activity != null) {
                                if (sdk > 25) {
                                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                    intent.putExtra("android.provider.extra.APP_PACKAGE", settingsView.activity.getPackageName());
                                } else {
                                    intent.setAction("android.settings.APP_NOTIFICATION_SETTINGS");
                                    intent.putExtra("app_package", settingsView.activity.getPackageName());
                                    intent.putExtra("app_uid", settingsView.activity.getApplicationInfo().uid);
                                }
                                settingsView.activity.startActivity(intent);
                            }
                        }
                    }
                } else if (settingsView.activity != null) {
                    Intent intent = new Intent("android.settings.ZEN_MODE_PRIORITY_SETTINGS");
                    settingsView.activity.startActivity(intent);
                }
            }
        } else {
            Activity activity = settingsView.activity;
            if (activity != null) {
                activity.startActivity(new Intent("android.settings.NOTIFICATION_POLICY_ACCESS_SETTINGS"));
            }
        }
    }

    public NotificationSettingsClickListener(final DrawerSettingsView settingsView, final boolean channelSettings) {
        this.settingsView = settingsView;
        this.channelSettings = channelSettings;
    }
}
