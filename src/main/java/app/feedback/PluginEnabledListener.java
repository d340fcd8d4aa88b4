/*
 * Switch listener that stores the plugin's enabled flag in the presenter and refreshes the switch,
 * location control and status from the presenter's state.
 */
package app.feedback;

import android.widget.CompoundButton;

import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;

    public final class PluginEnabledListener
            implements CompoundButton.OnCheckedChangeListener {

        public final PluginDetailsActivity activity;

        public PluginEnabledListener(PluginDetailsActivity activity) {
            this.activity = activity;
        }

        @Override
        public final void onCheckedChanged(CompoundButton buttonView, boolean requestedEnabled) {
            FeedbackView view = activity.presenter.view;
            // An event carrying the value already stored changes nothing, so the view updates
            // below run only on a real change.
            if (activity.presenter.enabled == requestedEnabled) {
                return;
            }
            activity.presenter.enabled = requestedEnabled;
            view.setSwitchChecked(requestedEnabled);
            // The location control is usable only when the plugin is enabled, positioning is
            // allowed and no feedback id is held yet.
            view.setLocationEnabled(activity.presenter.enabled && activity.presenter.feedbackId == null
                    && activity.presenter.positioningAllowed);
            // Status is 1 while no feedback id is held and 2 after a report; e.g. feedbackId null
            // gives updateStatus(1, positioningAllowed).
            view.updateStatus(activity.presenter.feedbackId == null
                    ? 1 : 2, activity.presenter.positioningAllowed);
        }
    }
