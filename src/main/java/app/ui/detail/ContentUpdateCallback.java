/*
 * Handles the result of a content update for the main activity. Both outcomes reload the device
 * from the profile manager and store it on the activity when the loaded instance differs. Each
 * then posts a task to the UI thread: AppStartTask after success, or ErrorDisplayTask with the
 * error after failure, both carrying the original intent.
 */
package app.ui.detail;

import android.content.Context;
import android.content.Intent;

import app.task.CompletionHandler;
import app.log.Log2;
import profile.ProfileManager;

import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

public final class ContentUpdateCallback implements CompletionHandler<Boolean> {
    public final MainActivity activity;
    public final Context context;
    public final Intent intent;

    public ContentUpdateCallback(MainActivity activity, Context context, Intent intent) {
        this.activity = activity;
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void onFailure2(Boolean result, Throwable error) {
        MainActivity activity = this.activity;
        Log2.root.warnWithException(error, "failure while updating content", new Object[0]);
        Device device = ProfileManager.getInstance(this.context).loadDevice();
        // The comparison is by reference, so any newly loaded instance replaces the activity's
        // device, even one with equal content.
        if (activity.device != device) {
            activity.device = device;
        }

        activity.runOnUiThread(new ErrorDisplayTask(activity, error, this.intent));
    }

    @Override
    public void onSuccess2(Boolean result) {
        Log2.root.debug("updated content (appStart = %s)", new Object[]{Boolean.valueOf(this.activity.appStart)});
        Device device = ProfileManager.getInstance(this.activity).loadDevice();
        if (this.activity.device != device) {
            this.activity.device = device;
        }

        this.activity.runOnUiThread(new AppStartTask(this.activity, this.intent));
    }
}
