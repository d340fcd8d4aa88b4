/*
 * Finishes app start on the UI thread after content has been updated. It may first launch the
 * hibernation dialog flow, then enables the drawer settings and prepares the pages. Only while the
 * activity's appStart flag is set does it also remove the splash screen, show the action bar and
 * drawer, and hand the intent to prepareForDisplay.
 */
package app.ui.detail;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import app.telderio.handlers.DispatchingCallback;
import app.support.HibernationDialogConsumer;

import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.internal.functions.Functions;

import java.util.concurrent.TimeUnit;

public final class AppStartTask implements Runnable {
    public final MainActivity activity;
    public final Intent intent;
    public final boolean startFound;

    public AppStartTask(MainActivity activity, Intent intent) {
        this.activity = activity;
        this.startFound = true;
        this.intent = intent;
    }

    @Override
    public void run() {
        TimeUnit unit = TimeUnit.DAYS;
        long currentTimeMillis = System.currentTimeMillis();
        // The hibernation check runs at most once every 60 days
        if (this.activity.getSharedPreferences("device_info_helper", 0).getLong("hibernationcheck_time", 0L)
                <= currentTimeMillis - unit.toMillis(60)) {
            // The new timestamp is saved before the check is launched, so the next check waits the
            // full 60 days whatever this one yields. Example: saved at day 0, a run at day 59
            // skips, and a run at day 60 passes because the comparison is inclusive.
            SharedPreferences.Editor editor = this.activity.getSharedPreferences("device_info_helper", 0).edit();
            editor.putLong("hibernationcheck_time", currentTimeMillis);
            editor.apply();
            // The Maybe is created, observed and delivered on the main thread. Its value goes to
            // the hibernation dialog consumer, and an error goes to RxJava's default handler for
            // missing onError.
            Maybe.<Integer>create(new DispatchingCallback(11, this.activity))
                    .subscribeOn(AndroidSchedulers.mainThread()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new HibernationDialogConsumer(this.activity), Functions.ON_ERROR_MISSING, Functions.EMPTY_ACTION);
        }

        this.activity.enableDrawerSettings(true);
        this.activity.preparePages();
        if (this.activity.appStart) {
            if (this.startFound) {
                this.activity.removeSplashScreen();
                this.activity.setupActionBar(true, true);
                this.activity.drawerLayout.setVisibility(View.VISIBLE);
            }

            this.activity.prepareForDisplay(this.intent);

            // the start is done: later resumes only sync what changed
            this.activity.appStart = false;
        }
    }
}
