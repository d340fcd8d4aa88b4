package app.ui.detail;

import android.content.Intent;
import android.content.SharedPreferences;

import app.callbacks.ResultConsumer;
import app.functions.FunctionAdapter;
import app.telderio.handlers.DispatchingCallback;
import app.handlers.ProviderSources;
import app.support.DeviceInfo;
import app.support.HibernationDialogConsumer;

import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

import io.reactivex.internal.observers.BiConsumerSingleObserver;
import io.reactivex.internal.operators.maybe.MaybeCallbackObserver;
import io.reactivex.internal.operators.maybe.MaybeCreate;
import io.reactivex.internal.operators.maybe.MaybeObserveOn;
import io.reactivex.internal.operators.maybe.MaybeSubscribeOn;
import io.reactivex.internal.operators.single.SingleFlatMap;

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
        // Provider sources are only fetched with location permission; the result goes to
        // ResultConsumer(11) and is not used here.
        if (DeviceInfo.hasLocationPermissions(this.activity)) {
            new SingleFlatMap<>(ProviderSources.forContext(this.activity), new FunctionAdapter(6, this.activity))
                    .g(k8.a_2.c).e(k8.a_2.c).b(new BiConsumerSingleObserver<>(new ResultConsumer(11)));
        }

        TimeUnit unit = TimeUnit.DAYS;
        long currentTimeMillis = System.currentTimeMillis();
        // The hibernation check runs at most once every 60 days
        if (this.activity.getSharedPreferences("device_info_helper", 0).getLong("hibernationcheck_time", 0L)
                <= currentTimeMillis - unit.toMillis(60)) {
            // The time is stored before the dialog work is dispatched, so a failed check is not
            // retried until 60 days later.
            SharedPreferences.Editor editor = this.activity.getSharedPreferences("device_info_helper", 0).edit();
            editor.putLong("hibernationcheck_time", currentTimeMillis);
            editor.apply();
            new MaybeObserveOn<>(new MaybeSubscribeOn<>(new MaybeCreate<>(new DispatchingCallback(11, this.activity)), t7.a_2.a()), t7.a_2.a())
                    .a(new MaybeCallbackObserver<>(new HibernationDialogConsumer(this.activity), x7.a_2.d, x7.a_2.b));
        }

        // Drawer settings and pages are prepared before the splash screen goes away. Passing 0 to
        // setVisibility means View.VISIBLE.
        this.activity.enableDrawerSettings2(true);
        this.activity.preparePages();
        if (this.activity.appStart) {
            if (this.startFound) {
                this.activity.removeSplashScreen();
                this.activity.setupActionBar(true, true);
                this.activity.drawerLayout.setVisibility(0);
            }

            // Receives the intent that started the activity.
            this.activity.prepareForDisplay(this.intent);
        }
    }
}
