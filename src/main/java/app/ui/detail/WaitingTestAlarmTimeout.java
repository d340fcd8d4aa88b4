/*
 * Scheduled by TestAlertClickListener ten seconds after a successful trigger. It clears the
 * waiting flag and resets the test-alert time to 0, in both the static field and the preference,
 * then refreshes the action menu.
 */
package app.ui.detail;

import android.app.Activity;

import java.util.TimerTask;

import app.log.Log2;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;

/** Ends the wait for a triggered test alert. */
public final class WaitingTestAlarmTimeout extends TimerTask
{
	public final TestAlertClickListener clickListener;

	public WaitingTestAlarmTimeout(final TestAlertClickListener l)
	{
		clickListener = l;
	}

	@Override
	public final void run()
	{
		Log2.root.debug("waiting-for-test-alarm timer run");

		final AlertDetailFragment fragment = clickListener.fragment;
		fragment.alarmTimer = null;
		fragment.saveTestAlertWaiting(fragment.preferences, false);
		// With the time at 0, NextTestAlarmTimer reloads 0 and sees an age beyond five minutes, so
		// it cancels its countdown.
		AlertDetailFragment.lastTestAlertTime = 0;
		fragment.preferences.edit().putLong("kwrn:pref:key:testalert:time", 0).apply();

		final Activity activity = fragment.getActivity();
		if (activity != null)
			activity.runOnUiThread(() -> fragment.updateActionMenu());
	}
}
