/*
 * Sets TopicAlertListActivity's action bar title to a received topic's label by posting
 * AlertListUpdater to the UI thread. A missing description, a missing label and any failure are
 * only logged.
 */
package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.content.TopicDescription;
import de.fraunhofer.fokus.android.telderio.ui.TopicAlertListActivity;

import app.log.Log2;
import app.task.CompletionHandler;

public final class TopicLabelCallback implements CompletionHandler<TopicDescription>
{
  public final TopicAlertListActivity activity;

  public TopicLabelCallback( final TopicAlertListActivity activity )
  {
    this.activity = activity;
  }

  @Override
  public final void onSuccess2( final TopicDescription description )
  {
    final StringBuilder msg = new StringBuilder( "received topic label: " );
    // Appends 0 in place of the label when no description arrived.
    msg.append( description != null ? description.getLabel() : 0 );
    Log2.root.debug( msg.toString() );
    // A description without a label is handled like a missing description.
    if ( description != null && description.getLabel() != null )
    {
      activity.runOnUiThread( new AlertListUpdater( this , description ) );
    }
    else
      Log2.root.error( "could not load alerts" );
  }

  @Override
  public final void onFailure2( final TopicDescription ignored , final Throwable exception )
  {
    Log2.root.errorWithException( exception , "could not read alerts" );
  }
}
