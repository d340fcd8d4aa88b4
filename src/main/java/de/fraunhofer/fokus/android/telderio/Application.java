/*
 * Process set-up: plants a logcat tree, initialises Firebase, installs a global Rx error handler,
 * loads the feature toggles, points notifications at the launcher activity, creates the
 * notification channels, and registers a process lifecycle observer. The observer keeps the static
 * foreground and appStart flags, and SharedState.enabled, in step with the app starting and
 * stopping. The flags are static and shared by the whole process.
 */
package de.fraunhofer.fokus.android.telderio;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.alert.NotificationHelper;
import app.log.Log2;
import app.support.SharedState;
import app.task.FeatureToggles;

import com.google.firebase.FirebaseApp;

import io.reactivex.plugins.RxJavaPlugins;

/**
 * Process-wide set-up, done once before any activity, service or receiver runs.
 */
public class Application extends android.app.Application {

	/**
	 * True once notification channels were migrated to their current version on this start; the
	 * main screen then checks the notification requirements.
	 */
	public static boolean channelMigrated = false;

	/** Whether the process has a started activity. */
	public static volatile boolean foreground = false;

	/**
	 * Set each time the app comes to the foreground; the main screen clears it when it starts a
	 * full content sync.
	 */
	public static volatile boolean appStart = true;

	/**
	 * Writes each log line to android.util.Log, tagged with the tag set for it or "telderio".
	 */
	public static final class LogcatTree extends Log2.Tree {
		@Override
		public void write(int severity, String tag, String msg, Throwable e) {
			// The severity is passed as the Log.println priority, so it must be one of
			// android.util.Log's levels. The throwable e is never written.
			Log.println(severity, tag != null ? tag : "telderio", msg);
		}
	}

	/**
	 * Follows the process lifecycle (foreground and background of the whole app).
	 */
	public static final class ProcessObserver implements LifecycleEventObserver {
		@Override
		public void onStateChanged(@NonNull LifecycleOwner source, @NonNull Lifecycle.Event event) {
			Log2.root.debug("onStateChanged (%s, %s)", source, event);
			// Only ON_START and ON_STOP change the flags. Every event, including the others, still
			// writes the current foreground value into SharedState.enabled.
			if (event == Lifecycle.Event.ON_START) {
				foreground = true;
				// Set on every return to the foreground, not only on the first launch.
				appStart = true;
			} else if (event == Lifecycle.Event.ON_STOP) {
				foreground = false;
			}
			// the location workers show their foreground notification only while the app is behind
			SharedState.getInstance().enabled = foreground;
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Planted first, so every step below can already log.
		Log2.plant(new LogcatTree());
		FirebaseApp.initializeApp(this);
		Log2.root.debug("onCreate");

		// an undeliverable Rx error is logged instead of crashing the app
		RxJavaPlugins.setErrorHandler(th -> Log2.root.warnWithException(th, "undeliverable rx error"));

		// feature toggles for every component, not only the main screen
		FeatureToggles.initialize(getApplicationContext());

		// notifications open the launcher activity of this flavor
		NotificationHelper.mainActivityClass = de.quadeza.telderio.MainActivity.class;

		// channels must exist before the first push arrives
		channelMigrated = NotificationHelper.createNotificationChannels(this);

		// Registered last. A new observer is brought up to the lifecycle's current state, so no
		// start is missed even though registration happens at the end.
		ProcessLifecycleOwner.get().getLifecycle().addObserver(new ProcessObserver());
	}
}
