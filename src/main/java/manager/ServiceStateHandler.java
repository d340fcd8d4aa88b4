/*
 * Completion handler that, on success, stores each service's state for one subscription in shared
 * preferences and then forwards the map to the wrapped callback; a failure is forwarded without
 * storing anything.
 */
package manager;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.Log2;
import app.task.CompletionHandler;

import java.util.Map;

import profile.ProfileManager;

/**
 * Keeps the service state resolved for one subscription in "kwrn:pref:id:servicestate" under
 * "<service>:<subscription id>", where ProfileManager.getServiceStatus reads it, and passes the
 * result on to the callback.
 */
public final class ServiceStateHandler implements CompletionHandler<Map<String, String>>
{
	public final ProfileManager profileManager;
	public final String id;
	public final CompletionHandler<Map<String, String>> callback;

	public ServiceStateHandler(final ProfileManager profileManager, final String id, final CompletionHandler<Map<String, String>> callback)
	{
		this.profileManager = profileManager;
		this.id = id;
		this.callback = callback;
	}

	@Override
	public final void onSuccess2(final Map<String, String> status)
	{
		Log2.root.debug("storeServiceStatus( " + id + ", " + status + " )");
		final SharedPreferences.Editor editor = profileManager.mContext.getSharedPreferences("kwrn:pref:id:servicestate", Context.MODE_PRIVATE).edit();
		// Example: status {weather=on} for id abc stores "weather:abc" = "on"; keys not in status
		// keep their old values.
		for (final Map.Entry<String, String> entry : status.entrySet())
			editor.putString(entry.getKey() + ":" + id, entry.getValue());
		// apply writes to disk in the background, but the in-memory preferences already hold the
		// values when the callback runs.
		editor.apply();
		callback.onSuccess2(status);
	}

	@Override
	public final void onFailure2(final Map<String, String> status, final Throwable error)
	{
		callback.onFailure2(status, error);
	}
}
