/*
 * Click handler that dispatches on kind. Kind 0 treats the target as a PluginDetailsActivity and
 * shows progress through its presenter's view. Any other kind treats the target as a
 * TopicListActivity and opens settings for its requirements through NotificationRingerHelper.
 */
package app.feedback;

import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;
import de.fraunhofer.fokus.android.telderio.ui.TopicListActivity;

import app.notification.NotificationRingerHelper;

public final class ActionClickListener implements View.OnClickListener {

    public final AppCompatActivity target;

    public final int kind;

    public ActionClickListener(AppCompatActivity target, int kind) {
        this.target = target;
        this.kind = kind;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0:
                // The cast throws ClassCastException if kind and target type do not match, so each
                // construction must pair them.
                PluginDetailsActivity activity = (PluginDetailsActivity) target;
                activity.presenter.view.showProgress();
                return;

            default:
                TopicListActivity activity2 = (TopicListActivity) target;
                NotificationRingerHelper.openSettingsFor(activity2.requirements, activity2);
                break;
        }
    }
}
