package app.ui.detail;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.appcompat.widget.n1_2;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;
import de.fraunhofer.fokus.android.telderio.ui.MainActivity;
import de.fraunhofer.fokus.android.telderio.ui.PagerFragment;
import de.fraunhofer.fokus.android.telderio.ui.views.ExtViewPager;
import de.fraunhofer.fokus.android.telderio.ui.views.PageIndicatorGridView;

import java.util.HashMap;

/**
 * One page per subscription, plus an optional topic page in front. With a topic page the order is
 * topic, subscription (0,0), then kind-1 subscriptions; without it the topic slot is dropped and
 * everything shifts down by one.
 */
public final class AlertPagerAdapter extends androidx.fragment.app.i0_2
{
  public Device device;
  public ExtViewPager viewPager;
  public PageIndicatorGridView indicatorGrid;
  public final SparseArray<PagerFragment> registeredFragments;
  public boolean hasTopicPage;
  public final PageHost host;


  public AlertPagerAdapter( final androidx.fragment.app.b0_2 fragmentManager , final PageHost host )
  {
    super( fragmentManager );
    hasTopicPage = false;
    registeredFragments = new SparseArray<PagerFragment>();
    this.host = host;
  }

  /**
   * Builds a new page for a position. The layout must match c(). Unlike c(), this dereferences
   * device without a null check.
   */
  public final Fragment getItem( final int position )
  {
    Log2.root.verbose( "getItem( " + position + " )" );
    PagerFragment fragment;
    if ( position == 0 )
    {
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
        final TopicDetailsFragment topicFragment = new TopicDetailsFragment();
        fragment = topicFragment;
        fragment.pageIndicator = indicatorGrid;
        topicFragment.setParentPager( viewPager );
        topicFragment.device = device;
        // Skipped while the fragment has no adapter yet; the description update additionally needs
        // a non-null l().
        final TopicDetailsFragment.TopicListAdapter adapter = topicFragment.adapter;
        if ( adapter != null )
        {
          adapter.setDevice( device );
          if ( fragment.l() != null )
            topicFragment.updateTopicDescription( fragment.l() , device );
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
      // Index into kind-1 subscriptions. Position 3 gives index 1 with a topic page and index 2
      // without one.
      final int secondKindPos = position - ( 1 + ( hasFirstKind ? 1 : 0 ) );
      fragment = new AlertDetailFragment();
      ( (AlertDetailFragment) fragment ).setSubscription( device.getSubscription( 1 , secondKindPos ) );
      fragment.pageIndicator = indicatorGrid;
      fragment.setParentPager( viewPager );
    }
    return fragment;
  }

  /**
   * Reuses the fragment already held in g at this position. Otherwise it builds one with getItem,
   * applies any saved state stored in f at that index, and adds it.
   */
  @Override
  public final Object d( final ViewGroup container , final int position )
  {
    Log2.root.verbose( "instantiateItem( " + position + " )" );

    Fragment fragment;

    /*
     * create the fragment only if no instance exists yet at this position
     */
    if ( g.size() <= position || ( fragment = g.get( position ) ) == null )
    {
      if ( e == null )
        e = new androidx.fragment.app.a_2( c );
      fragment = getItem( position );
      // Saved state can only be applied to a fragment that is not yet added.
      if ( f.size() > position )
      {
        final Fragment.e_2 ss = f.get( position );
        if ( ss != null )
          if ( fragment.w_2 != null )
            throw new IllegalStateException( "Fragment already added" );
          else
            fragment.f_4 = ss.e != null ? ss.e : null;
      }
      // Pads g with nulls so the set at this position is in range.
      while ( g.size() <= position )
        g.add( null );
      fragment.g0( false );
      if ( d == 0 )
        fragment.h0( false );
      g.set( position , fragment );
      e.e( container.getId() , fragment , null , 1 );
      if ( d == 1 )
        e.h( fragment , Lifecycle.State.STARTED );
    }
    final PagerFragment pagerFragment = (PagerFragment) fragment;
    // Registered on every call, reused fragments included, so getRegisteredFragment covers every
    // page currently instantiated.
    registeredFragments.put( position , pagerFragment );
    return pagerFragment;
  }

  /**
   * Saves the fragment's state into f at this position, or null if it was not added or has no
   * state, then empties the slot and removes the fragment.
   */
  @Override
  public final void a( final int position , final Object object )
  {
    Log2.root.verbose( "destroyItem( " + position + ", " + object + " )" );
    registeredFragments.remove( position );
    final Fragment fragment = (Fragment) object;
    if ( e == null )
      e = new androidx.fragment.app.a_2( c );
    Fragment.e_2 fss;
    while ( true )
    {
      // Pads f with nulls so the set below is in range.
      if ( f.size() > position )
        break;
      f.add( null );
    }
    if ( fragment.w() )
    {
      final androidx.fragment.app.h0_2 stateManager =
          (androidx.fragment.app.h0_2) ( (HashMap) c.c.b ).get( fragment.j );
      final Fragment managed;
      // The manager's entry for this fragment's key must hold this very fragment. Otherwise the
      // error goes to c.b0 and the method never returns normally.
      if ( stateManager == null || !( managed = stateManager.c ).equals( fragment ) )
      {
        c.b0( new IllegalStateException( n1_2.e( "Fragment " , fragment , " is not currently in the FragmentManager" ) ) );
        throw null;
      }
      final Bundle bundle;
      if ( managed.e > -1 && ( bundle = stateManager.o() ) != null )
        fss = new Fragment.e_2( bundle );
      else
        fss = null;
    }
    else
      fss = null;
    f.set( position , fss );
    g.set( position , null );
    e.g( fragment );
    // Drops h if it refers to the fragment being removed.
    if ( fragment.equals( h ) )
      h = null;
  }

  @Override
  public final int c()
  {
    // No device means zero pages. With a topic page and 3 kind-1 subscriptions the count is 1 + 3
    // + 1 = 5.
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
   * Returns null for a position not instantiated or already destroyed.
   */
  public final PagerFragment getRegisteredFragment( final int position )
  {
    Log2.root.verbose( "getRegisteredFragment at pos %s" , position );
    return registeredFragments.get( position );
  }
}
