package app.feedback;

import android.content.DialogInterface;

import s7.q_2;

/**
 * Every kind passes false to the callback, whichever button was pressed.
 */
public final class DisableDialogListener implements DialogInterface.OnClickListener {

    public final q_2 callback;

    public final int kind;

    public DisableDialogListener(q_2 callback, int kind) {
        this.callback = callback;
        this.kind = kind;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            case 0:
            default:
                callback.b(false);
                break;
        }
    }
}
