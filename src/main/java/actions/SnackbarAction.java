/*
 * Click listener for a Snackbar action button. The switch has only one path, so every kind value
 * ends in the same call on the plugin details presenter.
 */
package actions;

import android.view.View;

import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;

/**
 * The action of a Snackbar: kind 3 (and any other) confirms the feedback of the plugin details,
 * which sends the report.
 */
public final class SnackbarAction implements View.OnClickListener {

    public final int kind;
    public final PluginDetailsActivity activity;

    public SnackbarAction(int kind, PluginDetailsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 3:
            default:
                // The presenter is read from the activity when the button is clicked, not when the
                // listener is built, so it must be set by then.
                activity.presenter.sendFeedback();
                break;
        }
    }
}
