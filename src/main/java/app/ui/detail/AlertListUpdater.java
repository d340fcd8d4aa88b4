/*
 * Runnable that sets the action bar title of the owning callback's activity to a topic
 * description's label; TopicLabelCallback posts it to the UI thread.
 */
package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.content.TopicDescription;

public final class AlertListUpdater implements Runnable
{
  public final TopicLabelCallback owner;
  public final TopicDescription description;

  public AlertListUpdater( final TopicLabelCallback owner , final TopicDescription description )
  {
    super();
    this.owner = owner;
    this.description = description;
  }

  @Override
  public final void run()
  {
    owner.activity.actionBar.setTitle( description.getLabel() );
  }
}
