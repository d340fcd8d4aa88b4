/*
 * Handles each location delivered to the location-updates worker: it tags the location with a
 * random transaction id, runs it through LocationHandler and the dispatching and multi callbacks
 * as one RxJava chain, and reports completion. It also builds the notification for foreground work
 * and, on Android O and later, the channel that notification is posted to. The helper created here
 * carries the application context into every handler and callback of that chain.
 */
package de.fraunhofer.fokus.android.telderio.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;
import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationRequest;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.location.LocationUpdatesWorker;

import app.scheduling.LocationHandler;

import app.telderio.handlers.DispatchingCallback;
import settings.LocationSettings;
import app.telderio.handlers.LocationHelper;
import app.telderio.handlers.MultiCallback;

import app.feedback.AppCallbacks;
import app.log.Log2;

import app.support.SharedState;

import app.alert.ResourceUtil;

import io.reactivex.Completable;

import java.util.UUID;

/**
 * Telderio location updates worker implementation.
 */
public class MyLocationUpdatesWorker extends LocationUpdatesWorker {

    public final LocationHelper helper = new LocationHelper();

    public MyLocationUpdatesWorker(final Context context, final WorkerParameters params) {
        super(context, params);
        // Only the application context is stored on the helper, so the handlers keep no reference
        // to the worker's own context.
        this.helper.context = context.getApplicationContext();
    }

    @Override
    @SuppressLint("WrongConstant")
    public final Notification createNotification(final Context context) {

        // Must equal the channel id created in initialize, or the notification has no channel on
        // Android O and later.
        final String channelId = "guardian:angel:notification:channel:service";

        // create a builder for the notification
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, channelId);
        // The icon is looked up by resource name at runtime instead of through R.
        final int iconResource = ResourceUtil.getResourceId(context, "drawable", "ic_notification");
        builder.setSmallIcon(iconResource);

        // The builder cuts title and text to its length limit.
        final String title = context.getString(R.string.location_service_notification_title);
        final String message = context.getString(R.string.location_service_notification_message);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setBadgeIconType(NotificationCompat.BADGE_ICON_LARGE);
        }

        // dismiss the notification when it is tapped
        builder.setAutoCancel(true);

        // build and return the final notification
        return builder.build();
    }

    @Override
    public final void initialize(final Context context) {

        // Notification channels exist only from API 26, so older versions need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // create a notification channel object
        final String channelId = "guardian:angel:notification:channel:service";
        final String channelName = context.getString(R.string.notification_channel_name_location_service);
        // With IMPORTANCE_NONE, badges off and no DND bypass, the channel's notifications are not
        // shown to the user.
        final int importance = NotificationManager.IMPORTANCE_NONE;
        final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setShowBadge(false);
        channel.setBypassDnd(false);

        final String description = context.getString(R.string.notification_channel_description_location_service);
        channel.setDescription(description);

        // acquire the notification's channel manager.
        final NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel whose id already exists does not reset its importance, so initialize
        // may run on every start without overriding the user's channel settings.
        manager.createNotificationChannel(channel);
    }

    @Override
    public final boolean isForegroundActive() {
        // Reads the same SharedState flag as the location receiver's isForeground.
        final SharedState state = SharedState.getInstance();
        return state.enabled;
    }

    @Override
    public final LocationRequest getLocationRequest() {
        return LocationSettings.updateParams.request;
    }

	@Override
    public final Completable toLocationCompletable(final Location location) {
		final LocationHelper helper = this.helper;

		// tag the location with a transaction id for tracing
		final UUID uuid = UUID.randomUUID();
		if (uuid != null) {
			// The extras bundle can be absent, so one is created and attached before the id is
			// written.
			Bundle extras = location.getExtras();
			if (extras == null) {
				extras = new Bundle();
				location.setExtras(extras);
			}
			extras.putString("TRANSACTION_ID", uuid.toString());
		}

		final BaseBundle currentExtras = location.getExtras();
		// Falls back to "no txn" when there are no extras or no id, so the log line always has a
		// value.
		final String transactionId = currentExtras != null ? currentExtras.getString("TRANSACTION_ID", "no txn") : "no txn";
		Log2.root.info("handle location %s: %s", transactionId, location);

		// The chain runs in this order: handle the location, map the result to TRUE, dispatch
		// callbacks, run the LocationHandler again via flatMap, and notify MultiCallback.
		// Errors are replaced by completionValue.
		final Completable handled = Completable.create(new LocationHandler(helper, location))
				.doFinally(() -> Log2.root.debug("handle location %s: obfuscation done", transactionId));

		final Boolean completionValue = Boolean.TRUE;
		if (completionValue == null) {
			throw new NullPointerException("completionValue is null");
		}

		// Because onErrorReturnItem turns any error from the handlers or callbacks into TRUE, the
		// returned Completable completes normally even when processing fails; the failure does not
		// reach the caller.
		return handled.toSingleDefault(completionValue)
				.doOnSuccess(new DispatchingCallback(0, helper))
				.flatMap(new LocationHandler(helper, location))
				.doOnSuccess(new MultiCallback(helper, 0, location))
				.onErrorReturnItem(completionValue)
				.ignoreElement()
				.doFinally(() -> Log2.root.debug("handle location %s: done", transactionId));
	}

	@Override
    public final Completable getUpdateCompletable() {
		return Completable.complete().doFinally(() -> Log2.root.debug("onLocationAvailability: complete"));
	}

	@Override
    public final Completable getRemoveCompletable() {
		final AppCallbacks callbacks = new AppCallbacks(12);
		// The AppCallbacks object runs as the doFinally action, on completion or on disposal.
		return Completable.complete().doFinally(callbacks);
	}

	@Override
    public final Context getContext() {
		return getApplicationContext();
	}

	/**
	 * Left empty, so the worker takes no extra step when asked to go to the foreground.
	 */
	@Override
    public final void startForegroundNow() {
	}
}
