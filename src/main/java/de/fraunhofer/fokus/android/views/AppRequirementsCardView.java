package de.fraunhofer.fokus.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Tells the user which notification requirement of the app is missing. The flags are those of
 * NotificationRingerHelper.checkRequirements: 1 notifications disabled, 4 channel group blocked,
 * 8 channel disabled.
 */
public class AppRequirementsCardView extends TextView {
    public int channelGroupName;
    public int channelName;
    public int requirements;

    public AppRequirementsCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setNotificationChannelGroup(int resid) {
        channelGroupName = resid;
        updateText();
    }

    public void setNotificationChannel(int resid) {
        channelName = resid;
        updateText();
    }

    public void setRequirements(int flags) {
        requirements = flags;
        updateText();
    }

    private String label(int resid) {
        return resid != 0 ? getContext().getString(resid) : "";
    }

    public void updateText() {
        final StringBuilder text = new StringBuilder();
        if ((requirements & 1) != 0) {
            text.append("Notifications of this app are switched off.");
        }
        if ((requirements & 4) != 0) {
            text.append(text.length() > 0 ? "\n" : "").append("Notification category group \"")
                    .append(label(channelGroupName)).append("\" is blocked.");
        }
        if ((requirements & 8) != 0) {
            text.append(text.length() > 0 ? "\n" : "").append("Notification category \"")
                    .append(label(channelName)).append("\" is switched off.");
        }
        if (text.length() > 0) {
            text.append("\nTap here to open the notification settings.");
        }
        setText(text);
    }
}
