/*
 * When a topic description arrives, its label becomes AlertDetailsActivity's action bar title, set
 * on the UI thread; a failure is only logged.
 */
package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.content.TopicDescription;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

import app.log.Log2;
import app.task.CompletionHandler;

public final class TopicDescriptionCallback implements CompletionHandler<TopicDescription>
{
  public final AlertDetailsActivity activity;

  public TopicDescriptionCallback( final AlertDetailsActivity activity )
  {
    this.activity = activity;
  }

  @Override
  public final void onSuccess2( final TopicDescription description )
  {
    // The label is read when the posted task runs, not when the result arrives.
    activity.runOnUiThread( () -> activity.getSupportActionBar().setTitle( description.getLabel() ) );
  }

  @Override
  public final void onFailure2( final TopicDescription ignored , final Throwable exception )
  {
    Log2.root.errorWithException( exception , "Could not load topic description" );
  }
}
