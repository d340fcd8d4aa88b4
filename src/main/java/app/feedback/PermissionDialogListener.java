package app.feedback;

import android.content.DialogInterface;

import s7.q_2;

/**
 * Reports the dialog choice: kinds 0 and 1 pass true, any other kind passes false. The pressed
 * button is ignored.
 */
public final class PermissionDialogListener implements DialogInterface.OnClickListener {

    public final q_2 callback;

    public final int kind;

    public PermissionDialogListener(q_2 callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
                callback.b(true);
                break;

            case 1:
                callback.b(true);
                break;

            default:
                callback.b(false);
                break;
        }
    }
}
