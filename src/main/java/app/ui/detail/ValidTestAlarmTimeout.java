/*
 * Ends the display of a received test alert: it clears validTestAlarmTimer and pendingTestAlert,
 * so later AlertsCallback results no longer append it. It then redraws the map on the UI thread if
 * the fragment is attached.
 */
package app.ui.detail;

import android.app.Activity;

import java.util.TimerTask;

import app.log.Log2;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;

public final class ValidTestAlarmTimeout extends TimerTask
{
	public final AlertDetailFragment fragment;

	public ValidTestAlarmTimeout(final AlertDetailFragment c)
	{
		fragment = c;
	}

	@Override
	public final void run()
	{
		Log2.root.debug("valid-test-alarm timer run");
		fragment.validTestAlarmTimer = null;
		fragment.pendingTestAlert = null;  // remove temporary test alert
		final Activity activity = fragment.getActivity();
		if (activity != null)
			activity.runOnUiThread(() -> fragment.updateMap());
	}
}
