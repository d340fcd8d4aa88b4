/*
 * TimerTask that keeps the test-alert countdown in the action menu's sublabel, sharing
 * lastTestAlertTime and the waiting flag with the test-alert classes through static and preference
 * state. It shows the time left of the five-minute window. Once that window has passed, it cancels
 * its own timer and hides the sublabel.
 */
package app.ui.detail;

import android.app.Activity;
import android.view.View;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.TimerTask;

import app.log.Log2;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;

public final class NextTestAlarmTimer extends TimerTask
{
	public final AlertDetailFragment fragment;
	public final DateFormat dateFormat;

	public NextTestAlarmTimer(final AlertDetailFragment c, final SimpleDateFormat f)
	{
		fragment = c;
		dateFormat = f;
	}

	@Override
	public final void run()
	{
		Log2.root.verbose("next-test-alarm timer run");

		final long now = System.currentTimeMillis();
		// A value of 0 or less means not loaded, so the preference is read lazily; a stored 0
		// makes age equal to now, which ends the timer below.
		if (AlertDetailFragment.lastTestAlertTime <= 0)
			AlertDetailFragment.lastTestAlertTime = fragment.preferences.getLong("kwrn:pref:key:testalert:time", 0);

		final long age = now - AlertDetailFragment.lastTestAlertTime;
		// A state below 0 marks not loaded; the stored boolean is cached as 1 or 0.
		if (fragment.testAlertWaitingState < 0)
			fragment.testAlertWaitingState = fragment.preferences.getBoolean("kwrn:pref:key:testalert:waiting", false) ? 1 : 0;
		final boolean waiting = fragment.testAlertWaitingState > 0;

		// While waiting, or while a test alert is shown, nothing happens until age exceeds 120000
		// ms. With no wait and no pending alert, age 90000 gives interval 210000 and a new
		// sublabel, and age 310000 gives -10000 and cancels.
		if ((!waiting && fragment.pendingTestAlert == null) || age > 120000)
		{
			fragment.saveTestAlertWaiting(fragment.preferences, false);
			// time left of the five minute interval
			final long interval = 300000 - age;
			if (interval > 0)
			{
				final String timeString = dateFormat.format(interval);
				Log2.root.verbose("next-test-alarm setting time string %s", timeString);
				fragment.actionMenu.post(() -> fragment.actionMenu.setSublabel(timeString));
			}
			else
			{
				Log2.root.debug("next-test-alarm canceling timer, interval = " + interval + "; age = " + age);
				fragment.nextTestAlarmTimer.cancel();
				fragment.nextTestAlarmTimer = null;
				final Activity activity = fragment.getActivity();
				if (activity != null)
					activity.runOnUiThread(() -> fragment.actionMenu.sublabelView.setVisibility(View.GONE));
			}
		}
	}
}
