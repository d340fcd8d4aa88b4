/*
 * Receives an integer hibernation status and, when it is 3 or more, shows a cancelable dialog
 * explaining app hibernation on the stored activity. Lower statuses are only logged. The OK button
 * is wired to a DrawerClickListener created with the value 2 and the activity.
 */
package app.support;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import io.reactivex.functions.Consumer;

import app.log.Log2;
import telderio.ui.views.DrawerClickListener;
import de.quadeza.telderio.R;

public final class HibernationDialogConsumer implements Consumer<Integer> {
    public final Activity activity;
    public final int titleRes;
    public final int messageRes;

    public HibernationDialogConsumer(Activity mainActivity) {
        this.activity = mainActivity;
        this.titleRes = R.string.title_app_hibernation;
        this.messageRes = R.string.msg_explain_hibernation;
    }

    @Override
    public final void accept(Integer value) {
        Integer status = (Integer) value;
        // Only 3, 4 and 5 (backport, API 30, API 31) mean the restrictions apply and are enabled.
        if (status < 3) {
            Log2.root.info("checkHibernationStatus: status %d", status);
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(this.titleRes);
        builder.setIcon(R.drawable.ic_outline_app_blocking_24);
        builder.setMessage(this.messageRes);
        // A new listener is built for each dialog, bound to the same activity that hosts it.
        DrawerClickListener listener = new DrawerClickListener(2, this.activity);
        builder.setPositiveButton(android.R.string.ok, listener);
        builder.setCancelable(true);
        builder.create().show();
        Log2.root.info("checkHibernationStatus: git status %d", status);
    }
}
