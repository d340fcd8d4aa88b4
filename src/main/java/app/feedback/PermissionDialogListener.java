/*
 * Dialog button handler that completes a pending Single with true for kinds 0 and 1 and with false
 * for any other kind; the pressed button index is not read.
 */
package app.feedback;

import android.content.DialogInterface;

import io.reactivex.SingleEmitter;

public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    public final SingleEmitter<Boolean> callback;

    public final int kind;

    public PermissionDialogListener(SingleEmitter<Boolean> callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                // Kinds 0 and 1 behave identically.
                callback.onSuccess(true);
                break;

            case 1:
                callback.onSuccess(true);
                break;

            default:
                callback.onSuccess(false);
                break;
        }
    }
}
