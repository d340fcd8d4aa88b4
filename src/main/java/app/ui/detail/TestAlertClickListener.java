/*
 * Handles the test-alert confirmation dialog: the positive button submits a TestAlertRequest for
 * the subscription's service through the fragment's task queue. Success records the click time in
 * lastTestAlertTime and the preference read by NextTestAlarmTimer, marks the fragment as waiting
 * and starts a ten-second WaitingTestAlarmTimeout. Failure maps the error to a Toast message.
 */
package app.ui.detail;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.profile.ProfileException;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;
import de.fraunhofer.fokus.android.util.net.RestException;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Timer;
import java.util.concurrent.ExecutionException;

import app.fetch.Request;
import app.fetch.TestAlertRequest;
import app.log.Log2;
import app.task.CompletionHandler;

public final class TestAlertClickListener implements DialogInterface.OnClickListener
{
	public final AlertDetailFragment fragment;

	public TestAlertClickListener(final AlertDetailFragment f)
	{
		fragment = f;
	}

	@Override
	public final void onClick(final DialogInterface dialog, final int which)
	{
		Log2.root.debug("onClick %s", which);
		// Captured before the request runs, so the stored test-alert time is when the user
		// confirmed, not when the server answered.
		final long startTime = System.currentTimeMillis();
		if (which == DialogInterface.BUTTON_POSITIVE)
		{
			final FragmentActivity hostActivity = fragment.getActivity();
			final String serviceId = fragment.subscription.getId();
			final Request request;
			// one cached request per service
			synchronized (TestAlertRequest.class)
			{
				final String key = Request.createKey(TestAlertRequest.class, serviceId);
				Request cached = (TestAlertRequest) Request.getCached(key);
				if (cached == null)
				{
					cached = new TestAlertRequest(hostActivity, serviceId);
					Request.putCached(key, cached);
				}
				request = cached;
			}
			fragment.taskQueue.submitWithHandler(request, request.ttl, new CompletionHandler<Boolean>()
			{
				@Override
				public final void onSuccess2(Boolean data)
				{
					fragment.saveTestAlertWaiting(fragment.preferences, true);
					// stop waiting for the test alert after ten seconds
					Log2.root.debug("scheduling waiting-for-test-alarm timer");
					// Each success creates and stores a new Timer; the timeout task gets this
					// listener to reach the fragment.
					fragment.alarmTimer = new Timer("waiting-for-test-alarm");
					fragment.alarmTimer.schedule(new WaitingTestAlarmTimeout(TestAlertClickListener.this), 10000);
					AlertDetailFragment.lastTestAlertTime = startTime;
					fragment.preferences.edit().putLong("kwrn:pref:key:testalert:time", startTime).apply();

					final Activity activity = fragment.getActivity();
					if (activity != null)
						activity.runOnUiThread(() -> { fragment.updateActionMenu(); fragment.updateMap(); });
				}

				@Override
				public final void onFailure2(Boolean data, Throwable exception)
				{
					final int msgRes;
					Log2.root.errorWithException(exception, "onFailure, test subscription");

					final Throwable cause;
					// Failures wrapped in ExecutionException are unwrapped to their cause; a
					// wrapper without a cause is classified as it is.
					if (exception instanceof ExecutionException && exception.getCause() != null)
						cause = exception.getCause();
					else
						cause = exception;
					if (cause instanceof RestException)
					{
						final int statusCode = ((RestException) cause).statusCode;
						// 412 or 404 asks to close and reopen, and any status from 500 up reports
						// temporary unavailability. Other codes such as 400 fall back to the
						// generic message; 503 gives msg_testalert_temporarily_not_avail.
						if (statusCode == HttpURLConnection.HTTP_PRECON_FAILED || statusCode == HttpURLConnection.HTTP_NOT_FOUND)
							msgRes = R.string.msg_testalert_close_and_reopen;
						else if (statusCode >= HttpURLConnection.HTTP_INTERNAL_ERROR)
							msgRes = R.string.msg_testalert_temporarily_not_avail;
						else
							msgRes = R.string.msg_testalert_could_not_trigger;
					}
					else if (cause instanceof IOException)
					{
						// network/timeout exception
						msgRes = R.string.msg_testalert_network_problems;
					}
					else if (cause instanceof ProfileException)
					{
						Log2.root.debug("it's a profile exception: %s", cause.getMessage());
						msgRes = R.string.msg_testalert_no_pushtoken;
					}
					else
					{
						msgRes = R.string.msg_testalert_could_not_trigger;
					}
					// With the fragment detached there is no activity, and no Toast is shown.
					final Activity activity = fragment.getActivity();
					if (activity != null)
					{
						Log2.root.debug("using msgRes: " + msgRes + ", " + msgRes);
						activity.runOnUiThread(() -> Toast.makeText(activity, msgRes, Toast.LENGTH_LONG).show());
					}
				}
			});
		}
		// Runs for every button, right after submission, without waiting for the request's result.
		dialog.dismiss();
	}
}
