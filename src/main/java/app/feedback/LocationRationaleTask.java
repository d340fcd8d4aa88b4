/*
 * A Single source that shows a rationale dialog when it is subscribed to. The dialog's buttons
 * pass the result to the emitter: OK goes through PermissionDialogListener and cancel through
 * DisableDialogListener. Both listeners are given the emitter and 1.
 */
package app.feedback;

import android.app.AlertDialog;

import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;

import de.quadeza.telderio.R;

import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;

/**
 * The location permission task of the plugin details (kind 10): explains why positioning needs
 * the location permissions and tells whether the user goes on to the request (true) or not.
 */
public final class LocationRationaleTask implements SingleOnSubscribe<Boolean> {

    public final int kind;
    public final PluginDetailsActivity activity;

    public LocationRationaleTask(int kind, PluginDetailsActivity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void subscribe(SingleEmitter<Boolean> emitter) {
        // The dialog is built and shown directly inside subscribe, so subscription has to happen
        // on the main thread. The kind field is not read here.
        new AlertDialog.Builder(activity).setMessage(R.string.spell_location_rationale)
                .setPositiveButton(android.R.string.ok, new PermissionDialogListener(emitter, 1))
                .setNegativeButton(android.R.string.cancel, new DisableDialogListener(emitter, 1))
                .create().show();
    }
}
