package app.support;

import android.app.Activity;

import androidx.appcompat.app.AlertController;

import app.log.Log2;
import telderio.ui.views.DrawerClickListener;
import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

/**
 * Shows an alert with the hibernation title, icon and explanation; the resource ids are fixed by
 * the constructor.
 */
public final class HibernationDialogConsumer implements v7.c_2 {
    public final Activity activity;
    public final int titleRes;
    public final int messageRes;

    public HibernationDialogConsumer(MainActivity mainActivity) {
        this.activity = mainActivity;
        this.titleRes = R.string.title_app_hibernation;
        this.messageRes = R.string.msg_explain_hibernation;
    }

    @Override
    public final void accept(Object value) {
        // A non-Integer value throws ClassCastException; the status is only logged, never shown in
        // the dialog.
        Integer status = (Integer) value;
        androidx.appcompat.app.d.a_2 builder = new androidx.appcompat.app.d.a_2(this.activity);
        AlertController.b_2 params = builder.a;
        params.e = params.a.getText(this.titleRes);
        params.c = R.drawable.ic_outline_app_blocking_24;
        params.g = params.a.getText(this.messageRes);
        // Handles the OK button.
        DrawerClickListener listener = new DrawerClickListener(2, this.activity);
        params.h = params.a.getText(android.R.string.ok);
        params.i = listener;
        params.l = true;
        builder.a().show();
        Log2.root.info("checkHibernationStatus: git status %d", status);
    }
}
