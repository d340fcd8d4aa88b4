package app.ui.detail;

import android.content.Context;

import app.runnables.ProviderRunnable;

import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

public final class ContentStartTask implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final String providerId;
    public final String token;

    public ContentStartTask(MainActivity activity, Context context, String providerId, String token) {
        this.activity = activity;
        this.context = context;
        this.providerId = providerId;
        this.token = token;
    }

    @Override
    public void run() {
        this.activity.runOnUiThread(new ProviderRunnable(this.activity, this.context, this.providerId, this.token, 1));
    }
}
