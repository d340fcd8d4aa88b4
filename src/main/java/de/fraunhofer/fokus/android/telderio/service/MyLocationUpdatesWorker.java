package de.fraunhofer.fokus.android.telderio.service;

import completable.CompletableWrapper;
import completable.EmptyCompletable;
import completable.SingleDefault;
import completable.SingleWrapper;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.location.Location;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;

import androidx.work.WorkerParameters;

import com.google.android.gms.location.LocationRequest;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.location.LocationUpdatesWorker;

import app.scheduling.LocationHandler;

import app.feedback.AppCallbacks;

import app.telderio.handlers.DispatchingCallback;
import handlers.LocationConfig;
import app.telderio.handlers.LocationHelper;
import app.telderio.handlers.MultiCallback;

import app.log.Log2;

import mapping.ResultMapper;

import single.CallbackSingle;
import single.FallbackSingle;

import app.support.SharedState;

import app.task.TaskCallback;

import app.alert.ResourceUtil;

import io.reactivex.internal.operators.completable.CompletableCreate;
import io.reactivex.internal.operators.single.SingleFlatMap;

import java.util.UUID;

import notification.ChannelManager;
import notification.NotificationBuilder;

/**
 * Telderio location updates worker implementation.
 */
public class MyLocationUpdatesWorker extends LocationUpdatesWorker {

    /**
     * The helper holds the application context set in the constructor, so that no short-lived
     * context is kept.
     */
    public final LocationHelper helper = new LocationHelper();

    public MyLocationUpdatesWorker(final Context context, final WorkerParameters params) {
        super(context, params);
        this.helper.context = context.getApplicationContext();
    }

    @Override
    @SuppressLint("WrongConstant")
    public final Notification createNotification(final Context context) {

        // Must equal the channel id created in initialize(). On API 26 and later a notification
        // posted to an unknown channel is not shown.
        final String channelId = "guardian:angel:notification:channel:service";

        // create a builder for the notification
        final NotificationBuilder builder = new NotificationBuilder(context, channelId);
        final int iconResource = ResourceUtil.getResourceId(context, "drawable", "ic_notification");
        builder.notification.icon = iconResource;

        final String title = context.getString(R.string.location_service_notification_title);
        final String message = context.getString(R.string.location_service_notification_message);
        builder.contentTitle = NotificationBuilder.limitText(title);
        builder.contentText = NotificationBuilder.limitText(message);
        builder.priority = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.badgeIconType = 2;
        }

        // dismiss the notification when it is tapped
        builder.setFlag(Notification.FLAG_AUTO_CANCEL, true);

        // build and return the final notification
        return builder.build();
    }

    @Override
    public final void initialize(final Context context) {

        // Notification channels exist only from API 26 (O) on. Earlier versions need no setup.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // create a notification channel object
        final String channelId = "guardian:angel:notification:channel:service";
        final String channelName = context.getString(R.string.notification_channel_name_location_service);
        // With IMPORTANCE_NONE, notifications on this channel are not shown to the user.
        final int importance = NotificationManager.IMPORTANCE_NONE;
        final NotificationChannel channel = new NotificationChannel(channelId, channelName, importance);
        channel.setShowBadge(false);
        channel.setBypassDnd(false);

        final String description = context.getString(R.string.notification_channel_description_location_service);
        channel.setDescription(description);

        // acquire the notification's channel manager.
        final ChannelManager manager = new ChannelManager(context);
        manager.createChannel(channel);
    }

    @Override
    public final boolean isForegroundActive() {
        final SharedState state = SharedState.getInstance();
        return state.enabled;
    }

    @Override
    public final LocationRequest getLocationRequest() {
        final LocationConfig instance = LocationConfig.instance;
        return LocationConfig.defaults.locationRequest;
    }

	/**
	 * Wraps handling of one location in a completable. Each location is tagged with a fresh
	 * transaction id so that log lines of one run can be matched.
	 */
	@Override
    public final CompletableWrapper toLocationCompletable(final Location location) {
		final LocationHelper helper = this.helper;

		// tag the location with a transaction id for tracing
		final UUID uuid = UUID.randomUUID();
		if (uuid != null) {
			// Extras can be null. A new bundle is attached to the location before the id is
			// written, so the id travels with the location.
			Bundle extras = location.getExtras();
			if (extras == null) {
				extras = new Bundle();
				location.setExtras(extras);
			}
			extras.putString("TRANSACTION_ID", uuid.toString());
		}

		final BaseBundle currentExtras = location.getExtras();
		// Falls back to "no txn" if the extras are missing when read back.
		final String transactionId = currentExtras != null ? currentExtras.getString("TRANSACTION_ID", "no txn") : "no txn";
		Log2.root.info("handle location %s: %s", transactionId, location);

		// The chain runs in this order: handle the location, map the result to TRUE, dispatch
		// callbacks, run the LocationHandler again via flatMap, and notify MultiCallback.
		// FallbackSingle receives completionValue as its fallback value.
		final CompletableCreate create = new CompletableCreate(new LocationHandler(helper, location));
		final CompletableWrapper handled = new CompletableWrapper(create, new ResultMapper(8));

		final Boolean completionValue = Boolean.TRUE;
		if (completionValue == null) {
			throw new NullPointerException("completionValue is null");
		}

		final SingleDefault single = new SingleDefault<>(handled, completionValue);
		final CallbackSingle dispatched = new CallbackSingle<>(single, new DispatchingCallback(0, helper));
		final SingleFlatMap flatMap = new SingleFlatMap<>(dispatched, new LocationHandler(helper, location));
		final CallbackSingle completed = new CallbackSingle<>(flatMap, new MultiCallback(helper, 0, location));
		final FallbackSingle fallback = new FallbackSingle<>(completed, null, completionValue);
		final SingleWrapper wrapper = new SingleWrapper<>(fallback);
		return new CompletableWrapper(wrapper, new ResultMapper(9));
	}

	/**
	 * No extra work is done on update or remove. Only the given callbacks are attached to an empty
	 * completable.
	 */
	@Override
    public final CompletableWrapper getUpdateCompletable() {
		final EmptyCompletable empty = EmptyCompletable.INSTANCE;
		final TaskCallback callback = new TaskCallback(12);
		return new CompletableWrapper(empty, callback);
	}

	@Override
    public final CompletableWrapper getRemoveCompletable() {
		final EmptyCompletable empty = EmptyCompletable.INSTANCE;
		final AppCallbacks callbacks = new AppCallbacks(12);
		return new CompletableWrapper(empty, callbacks);
	}

	@Override
    public final Context getContext() {
		return MyLocationUpdatesWorker.this.e;
	}

	@Override
    public final void onFinished() {
	}
}
