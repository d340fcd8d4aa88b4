/*
 * Supplies the pages of the alert pager for one device. When there is a topic page (hasTopicPage
 * or topic subscriptions), page 0 is a topic list, page 1 shows subscription (0, 0) and each later
 * page shows one subscription from getSubscription(1, n). Without a topic page, the list is
 * dropped and every other page moves up by one. Fragments are tracked by position from
 * instantiateItem until destroyItem, so callers can reach the live ones through
 * getRegisteredFragment.
 */
package app.ui.detail;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;
import de.fraunhofer.fokus.android.telderio.ui.MainActivity;
import de.fraunhofer.fokus.android.telderio.ui.PagerFragment;
import de.fraunhofer.fokus.android.telderio.ui.views.ExtViewPager;
import de.fraunhofer.fokus.android.telderio.ui.views.PageIndicatorGridView;

public final class AlertPagerAdapter extends androidx.fragment.app.FragmentStatePagerAdapter
{
  /**
   * Must be set before the pager asks for pages; while it is null, getCount reports zero pages.
   */
  public Device device;
  public ExtViewPager viewPager;
  public PageIndicatorGridView indicatorGrid;
  /**
   * Maps each position to the fragment currently instantiated there; instantiateItem fills it and
   * destroyItem clears it.
   */
  public final SparseArray<PagerFragment> registeredFragments;
  /**
   * Forces the topic list page even when the device has no topic subscriptions; getCount and
   * getItem both read it.
   */
  public boolean hasTopicPage;
  public final PageHost host;


  public AlertPagerAdapter( final FragmentManager fragmentManager , final PageHost host )
  {
    super( fragmentManager );
    hasTopicPage = false;
    registeredFragments = new SparseArray<PagerFragment>();
    this.host = host;
  }

  /**
   * Builds a new page for a position. The layout must match getCount(). Unlike getCount(), this dereferences
   * device without a null check.
   */
  @Override
  public final Fragment getItem( final int position )
  {
    Log2.root.verbose( "getItem( " + position + " )" );
    PagerFragment fragment;
    if ( position == 0 )
    {
      // With no topic page, position 0 holds subscription (0, 0) directly.
      if ( !hasTopicPage && !device.hasTopicSubscriptions() )
      {
        final Subscription subscription = device.getSubscription( 0 , 0 );
        fragment = new AlertDetailFragment();
        ( (AlertDetailFragment) fragment ).setSubscription( subscription );
        fragment.pageIndicator = indicatorGrid;
        fragment.setParentPager( viewPager );
      }
      else
      {
        ( (MainActivity) host ).getClass();
        final TopicListFragment topicFragment = new TopicListFragment();
        fragment = topicFragment;
        fragment.pageIndicator = indicatorGrid;
        topicFragment.setParentPager( viewPager );
        topicFragment.device = device;
        // Skipped while the fragment has no adapter yet; the fragment is not attached here, so the
        // description update uses the hosting activity.
        final TopicListFragment.TopicListAdapter adapter = topicFragment.adapter;
        if ( adapter != null )
        {
          adapter.setDevice( device );
          if ( host instanceof MainActivity )
            topicFragment.updateTopicDescriptions( (MainActivity) host , device );
          else
            Log2.root.warn( "cannot update topic description without having an activity" );
        }
      }
    }
    else if ( position == 1 && ( hasTopicPage || device.hasTopicSubscriptions() ) )
    {
      final Subscription subscription = device.getSubscription( 0 , 0 );
      fragment = new AlertDetailFragment();
      ( (AlertDetailFragment) fragment ).setSubscription( subscription );
      fragment.pageIndicator = indicatorGrid;
      fragment.setParentPager( viewPager );
    }
    else
    {
      final boolean hasFirstKind = hasTopicPage || device.hasTopicSubscriptions();
      // Example: with a topic page and 3 subscriptions in getSubscription(1, n), position 4 maps
      // to index 4 - 2 = 2; without a topic page, position 3 maps to 3 - 1 = 2.
      final int secondKindPos = position - ( 1 + ( hasFirstKind ? 1 : 0 ) );
      fragment = new AlertDetailFragment();
      ( (AlertDetailFragment) fragment ).setSubscription( device.getSubscription( 1 , secondKindPos ) );
      fragment.pageIndicator = indicatorGrid;
      fragment.setParentPager( viewPager );
    }
    return fragment;
  }

  /**
   * Reuses the fragment already held at this position, otherwise builds one with getItem, and
   * registers it.
   */
  @Override
  public final Object instantiateItem( final ViewGroup container , final int position )
  {
    Log2.root.verbose( "instantiateItem( " + position + " )" );
    // The cast holds because getItem only returns PagerFragment instances.
    final PagerFragment pagerFragment = (PagerFragment) super.instantiateItem( container , position );
    registeredFragments.put( position , pagerFragment );
    return pagerFragment;
  }

  /**
   * Unregisters the fragment, then saves its state and removes it.
   */
  @Override
  public final void destroyItem( final ViewGroup container , final int position , final Object object )
  {
    Log2.root.verbose( "destroyItem( " + position + ", " + object + " )" );
    registeredFragments.remove( position );
    super.destroyItem( container , position , object );
  }

  @Override
  public final int getCount()
  {
    // This is the same test getItem uses, made null-safe, so the two agree on whether the topic
    // page exists.
    final boolean hasFirstKind = hasTopicPage || ( device != null && device.hasTopicSubscriptions() );
    int ret;
    if ( device != null )
      ret = 1 + device.getSubscriptionCount( 1 ) + ( hasFirstKind ? 1 : 0 );
    else
      ret = 0;
    Log2.root.verbose( "getCount: %d" , ret );
    return ret;
  }

  /**
   * Returns null for a position whose fragment is not currently instantiated.
   */
  public final PagerFragment getRegisteredFragment( final int position )
  {
    Log2.root.verbose( "getRegisteredFragment at pos %s" , position );
    return registeredFragments.get( position );
  }
}
