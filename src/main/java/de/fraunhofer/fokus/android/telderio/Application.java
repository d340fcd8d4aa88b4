package de.fraunhofer.fokus.android.telderio;

import android.util.Log;

import app.log.Log2;

import com.google.firebase.FirebaseApp;

/**
 * Process-wide set-up, done once before any activity, service or receiver runs.
 */
public class Application extends android.app.Application {

	/**
	 * Writes each log line to android.util.Log, tagged with the tag set for it or "telderio".
	 */
	public static final class LogcatTree extends Log2.Tree {
		@Override
		public void write(int severity, String tag, String msg, Throwable e) {
			Log.println(severity, tag != null ? tag : "telderio", msg);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		Log2.plant(new LogcatTree());
		FirebaseApp.initializeApp(this);
		Log2.root.debug("onCreate");
	}
}
