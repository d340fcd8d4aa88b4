/*
 * Runnable that, wherever it is run, posts a LinkSubscriptionRunnable built from the held
 * activity, context, topic id and label onto the activity's UI thread, so the linking work itself
 * starts there.
 */
package app.ui.detail;

import android.content.Context;

import app.runnables.LinkSubscriptionRunnable;

import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

public final class ContentStartTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final String topicId;
    public final String label;

    public ContentStartTask(MainActivity activity, Context context, String topicId, String label) {
        this.activity = activity;
        this.context = context;
        this.topicId = topicId;
        this.label = label;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new LinkSubscriptionRunnable(this.activity, this.context, this.topicId, this.label));
    }
}
