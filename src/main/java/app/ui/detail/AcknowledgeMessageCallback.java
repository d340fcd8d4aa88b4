package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

import app.log.Log2;
import app.task.CompletionHandler;

/**
 * Both outcomes refresh the action menu on the UI thread. Failure only adds an error log, so the
 * user sees the same result either way.
 */
public final class AcknowledgeMessageCallback implements CompletionHandler<Void>
{
	public final AlertReadCallback holder;

	public AcknowledgeMessageCallback(final AlertReadCallback h)
	{
		holder = h;
	}

	@Override
	public final void onSuccess2(Void data)
	{
		Log2.root.debug("acknowledgeMessageAction: write read status for alert %s", holder.alert.getId());
		holder.activity.runOnUiThread(() -> AlertDetailsActivity.updateActionMenu(holder.activity));
	}

	@Override
	public final void onFailure2(Void data, Throwable exception)
	{
		Log2.root.errorWithException(exception, "Could not write read status for alert %s", holder.alert.getId());
		holder.activity.runOnUiThread(() -> AlertDetailsActivity.updateActionMenu(holder.activity));
	}
}
