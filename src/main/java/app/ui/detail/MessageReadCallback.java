/*
 * Continues acknowledging an alert. On success the fragment's current alert is marked read and a
 * MarkAlertReadTask request is queued with its own ttl, chained to MessageRefreshCallback. On
 * failure the error is logged and the action menu is hidden on the UI thread.
 */
package app.ui.detail;

import android.view.View;

import app.fetch.MarkAlertReadTask;
import app.fetch.Request;
import app.log.Log2;
import app.task.CompletionHandler;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;

public final class MessageReadCallback implements CompletionHandler<Boolean>
{
	public final AlertDetailFragment fragment;

	public MessageReadCallback(final AlertDetailFragment f)
	{
		fragment = f;
	}

	@Override
	public final void onSuccess2(Boolean data)
	{
		// The Boolean result is not inspected; any success marks the alert read locally before the
		// request is queued.
		fragment.currentAlert.setRead(true);
		final Request request = MarkAlertReadTask.forAlert(fragment.getActivity(), fragment.currentAlert);
		fragment.taskQueue.submitWithHandler(request, request.ttl, new MessageRefreshCallback(this));
	}

	@Override
	public final void onFailure2(Boolean data, Throwable exception)
	{
		Log2.root.errorWithException(exception, "Could not acknowledge message %s", fragment.currentAlert.getId());
		fragment.requireActivity().runOnUiThread(() -> fragment.actionMenu.setVisibility(View.GONE));
	}
}
