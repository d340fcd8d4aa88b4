/*
 * Receives the alerts of a topic for TopicAlertListActivity. A non-null array is handed, together
 * with this callback, to AlertSortRunnable on the UI thread. A null array or a failure is only
 * logged.
 */
package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.ui.AlertSortRunnable;
import de.fraunhofer.fokus.android.telderio.ui.TopicAlertListActivity;

import app.log.Log2;
import app.task.CompletionHandler;

public final class TopicAlertsCallback implements CompletionHandler<Alert[]>
{
  public final TopicAlertListActivity activity;

  public TopicAlertsCallback( final TopicAlertListActivity activity )
  {
    this.activity = activity;
  }

  @Override
  public final void onSuccess2( final Alert alerts[] )
  {
    // When no array came back, the log shows 0, the same as for an empty array.
    Log2.root.debug( "received alerts: %d" ,
        alerts != null ? Integer.valueOf( alerts.length ) : Integer.valueOf( 0 ) );
    if ( alerts != null )
      activity.runOnUiThread( new AlertSortRunnable( this , alerts ) );
    else
      Log2.root.error( "could not load alerts" );
  }

  @Override
  public final void onFailure2( final Alert ignored[] , final Throwable exception )
  {
    Log2.root.errorWithException( exception , "could not read alerts" );
  }
}
