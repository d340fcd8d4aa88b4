/*
 * Shows a text band listing the missing notification requirements from a flag set, naming the
 * channel group and channel through their string resources. Each setter stores its value and
 * rebuilds the text at once, so the setters can be called in any order.
 */
package de.fraunhofer.fokus.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

import de.quadeza.telderio.R;

/**
 * Tells the user which notification requirement of the app is missing. The flags are those of
 * NotificationRingerHelper.checkRequirements: 1 notifications disabled, 4 channel group blocked,
 * 8 channel disabled.
 */
public class AppRequirementsCardView extends TextView {
    public int channelGroupName;
    public int channelName;
    /**
     * Only bits 1, 4 and 8 are read; any other bit has no effect.
     */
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
        // Resource id 0 means no name is known and gives an empty label.
        return resid != 0 ? getContext().getString(resid) : "";
    }

    public void updateText() {
        final StringBuilder text = new StringBuilder();
        if ((requirements & 1) != 0) {
            text.append(getContext().getString(R.string.requirement_notifications_off));
        }
        if ((requirements & 4) != 0) {
            text.append(text.length() > 0 ? "\n" : "")
                    .append(getContext().getString(R.string.requirement_channel_group_blocked, label(channelGroupName)));
        }
        if ((requirements & 8) != 0) {
            text.append(text.length() > 0 ? "\n" : "")
                    .append(getContext().getString(R.string.requirement_channel_off, label(channelName)));
        }
        if (text.length() > 0) {
            // Example: flags 12 give the group line, the channel line and this settings hint,
            // three lines in all.
            text.append("\n").append(getContext().getString(R.string.requirement_open_settings));
        }
        setText(text);
        // nothing missing: no band
        setVisibility(text.length() > 0 ? VISIBLE : GONE);
    }
}
