/*
 * Handler for the result of an alert acknowledgement on the warning map. On success it marks the
 * alert read in memory, submits a store update through the activity's task runner, and rebuilds
 * the context menu on the UI thread. On failure it only logs.
 */
package callbacks;

import app.fetch.MarkAlertReadTask;
import app.fetch.Request;
import app.log.Log2;
import app.task.CompletionHandler;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.ui.WarningMapActivity;

/**
 * Told when the acknowledgement of the alert selected on the warning map has been sent: marks the
 * alert read and shows the "acknowledged" context menu.
 */
public final class AcknowledgeCallback implements CompletionHandler<Boolean>
{
	public final WarningMapActivity activity;
	/** The alert selected when the acknowledgement was started. */
	public final Alert alert;

	public AcknowledgeCallback( final WarningMapActivity activity )
	{
		this.activity = activity;
		// Captured at construction, so a later change of selection does not redirect the success
		// handling to a different alert.
		this.alert = activity.selectedAlert;
	}

	@Override
	public final void onSuccess2( final Boolean result )
	{
		// The local read flag is set first, then the stored alert is marked read.
		alert.setRead( true );
		final Request request = MarkAlertReadTask.forAlert( activity, alert );
		activity.taskRunner.submit( request );
		// The menu is rebuilt right away; it does not wait for the submitted store update to
		// finish.
		activity.runOnUiThread( activity::prepareContextMenu );
	}

	@Override
	public final void onFailure2( final Boolean result, final Throwable error )
	{
		Log2.root.errorWithException( error, "Could not acknowledge message %s", alert.getId( ) );
	}
}
