/*
 * Completion handler for the query of alert ids inside the map bounds. It converts the ids to
 * Strings, then on the UI thread hides the progress views, clears the pending load and gives the
 * ids to the map adapter. A failure only hides the progress views.
 */
package callbacks;

import android.view.View;

import app.log.Log2;
import app.task.CompletionHandler;
import de.fraunhofer.fokus.android.telderio.ui.WarningMapActivity;

/**
 * Receives the ids of the alerts in the visible map area (AlertIdsInBoundsTask) and hands them to
 * the warning map, which then draws their areas and markers.
 */
public final class AlertsCallback implements CompletionHandler<CharSequence[]>
{
	public final WarningMapActivity activity;

	public AlertsCallback( final WarningMapActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public final void onSuccess2( final CharSequence[] result )
	{
		Log2.root.debug( "got %s alert ids in bounds", result.length );
		// Copied into a new String array before posting, so the adapter never holds the task's
		// CharSequence array.
		final String[] alertIds = new String[ result.length ];
		for ( int i = 0; i < result.length; i++ )
		{
			alertIds[ i ] = String.valueOf( result[ i ] );
		}
		// Runs on the notifier thread; views are touched on the UI thread only.
		activity.runOnUiThread( ( ) -> {
			activity.progressBar.setVisibility( View.GONE );
			activity.progressBackground.setVisibility( View.GONE );
			// pendingLoad is cleared only on success; the failure path leaves it set.
			activity.pendingLoad = null;
			activity.warningMapView.adapter.warningIds = alertIds;
			// The adapter's observer redraws the map (updateWarnings).
			activity.warningMapView.adapter.notifyDataSetChanged( );
		} );
	}

	@Override
	public final void onFailure2( final CharSequence[] result, final Throwable error )
	{
		// Progress is hidden on failure too, so the spinner does not stay up.
		Log2.root.errorWithException( error, "could not load the alert ids in bounds" );
		activity.runOnUiThread( ( ) -> {
			activity.progressBar.setVisibility( View.GONE );
			activity.progressBackground.setVisibility( View.GONE );
		} );
	}
}
