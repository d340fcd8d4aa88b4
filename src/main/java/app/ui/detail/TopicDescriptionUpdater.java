/*
 * Applies a received topic description to a TopicListFragment. It stores the description by id and
 * refreshes the list, renames and resyncs the matching subscription when the labels differ, and
 * requests an icon image when the description has none. The fragment, subscription, activity and
 * token all come from the TopicListDescriptionCallback that created it.
 */
package app.ui.detail;

import android.app.Activity;

import de.fraunhofer.fokus.android.telderio.content.TopicDescription;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import app.fetch.IconImageTask;
import app.fetch.SubscriptionSyncTask;
import app.log.Log2;

public final class TopicDescriptionUpdater implements Runnable
{
  public final TopicListDescriptionCallback callback;
  public final TopicDescription description;

  public TopicDescriptionUpdater( final TopicListDescriptionCallback callback , final TopicDescription description )
  {
    this.callback = callback;
    this.description = description;
  }

  @Override
  public final void run()
  {
    final TopicListFragment fragment = callback.fragment;
    Log2.root.debug( "addTopicDescription( " + description + " )" );
    fragment.topicDescriptions.put( description.getId() , description );
    fragment.adapter.notifyDataSetChanged();
    final Subscription subscription = callback.subscription;
    final Activity activity = callback.activity;
    // The subscription label follows the description's label, and only a change triggers a sync,
    // so an unchanged label sends no request.
    if ( !description.getLabel().equals( subscription.getLabel() ) )
    {
      subscription.setLabel( description.getLabel() );
      final SubscriptionSyncTask task =
          SubscriptionSyncTask.forSubscription( activity , subscription );
      fragment.topicLoader.submit( task );
    }
    if ( !description.hasIconImage() )
    {
      final CharSequence token = callback.protectedAreaToken;
      Log2.root.debug( "updateIconImage( " + activity + ", " + subscription + ", " + token + " )" );
      // Fails with an explicit message before the icon task is built.
      if ( activity == null )
        throw new NullPointerException( "activity == null" );
      final IconImageTask iconTask =
          IconImageTask.getInstance( activity , subscription.getTopicId() , subscription.getProviderId() , token );
      // IconCallback receives the icon result for this subscription.
      fragment.topicLoader.submitWithHandler( iconTask , Long.MAX_VALUE ,
          new IconCallback( fragment , activity , subscription ) );
    }
  }
}
