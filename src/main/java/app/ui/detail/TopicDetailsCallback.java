/*
 * Fills TopicDetailsActivity's label, sublabel, description and web link texts from a loaded topic
 * description, writing the views on the UI thread. A null description or a failure is only logged.
 */
package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.content.TopicDescription;
import de.fraunhofer.fokus.android.telderio.ui.TopicDetailsActivity;

import app.log.Log2;
import app.task.CompletionHandler;

public final class TopicDetailsCallback implements CompletionHandler<TopicDescription>
{

  public TopicDetailsCallback( final TopicDetailsActivity activity )
  {
    super();
    this.activity = activity;
  }

  @Override
  public final void onSuccess2( final TopicDescription description )
  {
    Log2.root.debug( "received topic description: %s" , description );
    // A null description leaves the four text views as they were.
    if ( description != null )
      activity.runOnUiThread( () -> {
        // All four values are set in one posted task, so they change together.
        activity.label.setText( description.getLabel() );
        activity.sublabel.setText( description.getSublabel() );
        activity.description.setText( description.getDescription() );
        activity.webLink.setText( description.getWeb() );
      } );
    else
      Log2.root.error( "could not load topic description" );
  }

  @Override
  public final void onFailure2( final TopicDescription ignored , final Throwable error )
  {
    Log2.root.errorWithException( error , "could not read topic description from cache" );
  }

  public final TopicDetailsActivity activity;
}
