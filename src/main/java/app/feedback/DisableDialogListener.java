/*
 * Dialog button handler that completes a pending Single with false. Every kind, including 0, takes
 * the same branch, and the pressed button index is not read.
 */
package app.feedback;

import android.content.DialogInterface;

import io.reactivex.SingleEmitter;

public final class DisableDialogListener implements DialogInterface.OnClickListener {

    public final SingleEmitter<Boolean> callback;

    public final int kind;

    public DisableDialogListener(SingleEmitter<Boolean> callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
            default:
                callback.onSuccess(false);
                break;
        }
    }
}
