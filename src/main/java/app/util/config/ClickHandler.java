/*
 * One click listener shared by several screens: kind picks the action, and target is cast to the
 * matching view or activity. Kind 1 sends an extension view's survey, and kind 2 toggles a plugin
 * details screen's location switch. Any other kind opens notification settings for a place list
 * screen, using its notification flags. A target of the wrong class for its kind throws
 * ClassCastException on click.
 */
package app.util.config;

import android.view.KeyEvent;
import android.view.View;

import androidx.appcompat.widget.SwitchCompat;

import de.fraunhofer.fokus.android.telderio.spell.ui.ExtensionView;
import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;
import de.fraunhofer.fokus.android.telderio.ui.PlaceListActivity;

import app.notification.NotificationRingerHelper;

public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final KeyEvent.Callback target;

    public ClickHandler(KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.target = callback;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        int i = this.kind;
        KeyEvent.Callback callback = this.target;
        switch (i) {
            case 1: {
                ExtensionView extensionView = (ExtensionView) callback;
                int index = ExtensionView.DEFAULT_INDEX;
                // the survey's send button: the answers go to the alert's provider
                extensionView.send();
                return;
            }
            case 2: {
                SwitchCompat switchCompat = ((PluginDetailsActivity) callback).locationSwitch;
                // Toggling through setChecked fires the switch's own checked-change listener, just
                // as a tap on the switch would.
                switchCompat.setChecked(!switchCompat.isChecked());
                return;
            }
            default: {
                PlaceListActivity activity = (PlaceListActivity) callback;
                NotificationRingerHelper.openSettingsFor(activity.notificationFlags, activity);
                return;
            }
        }
    }
}
