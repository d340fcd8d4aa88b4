/*
 * Shows one subscription as a pager page: a map around the subscription's point, the alerts found
 * in the visible map area, a scrollable details panel and an action menu that switches between
 * sending or cancelling a test alert, acknowledging and sharing. Alerts flow in a loop:
 * onCameraIdle submits an AlertsInBoundsTask, AlertsCallback hands the result to showAlerts, and
 * showAlerts refreshes the adapter, the details view, the menu and the camera while
 * skipCameraUpdate keeps that camera move from fetching again. Scrolling drives alpha fades and
 * turns pager swiping on or off. Test alert state lives in the static lastTestAlertTime, the
 * shared preferences and two timers. onCreateView must run before the lifecycle and scroll
 * callbacks, which use the views it looks up without null checks.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.log.Log2;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;
import android.widget.ScrollView;

import androidx.core.app.ShareCompat;
import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.geo.GeoJson;
import de.fraunhofer.fokus.android.telderio.geo.GeoUtils;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaManager;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceStateResolver;
import de.fraunhofer.fokus.android.telderio.ui.views.ContextMenuView;
import de.fraunhofer.fokus.android.telderio.ui.views.ExtScrollView;
import de.fraunhofer.fokus.android.telderio.ui.views.PlaceDetailsView;
import de.fraunhofer.fokus.android.telderio.ui.views.ServiceIndicatorView;
import de.fraunhofer.fokus.android.telderio.ui.views.StatusIndicatorGridView;
import de.fraunhofer.fokus.android.telderio.ui.views.WarningMapView;

import app.ui.detail.AlertsCallback;
import app.ui.detail.Dialogs;
import detail.LayoutListener;
import app.ui.detail.MapReadyCallback;
import app.ui.detail.MessageReadCallback;
import app.ui.detail.NextTestAlarmTimer;
import detail.ScrollRunnable;
import app.ui.detail.ServiceStatusCallback;
import app.ui.detail.TestAlertClickListener;
import app.ui.detail.ValidTestAlarmTimeout;

import app.fetch.AlertRequests;
import app.fetch.AlertsInBoundsTask;
import app.fetch.OperationManager;
import app.fetch.Request;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;

import profile.ProfileManager;
import manager.ServiceStateHandler;

import app.support.DeviceInfo;

import app.alert.ResourceUtil;

public final class AlertDetailFragment extends PagerFragment
	implements ExtScrollView.ScrollListener,
		View.OnClickListener,
		AdapterView.OnItemClickListener,
		GoogleMap.OnCameraIdleListener,
		PlaceDetailsView.OnAlertSelectedListener
{
	public static final int INITIALFLAG = 0;
	/**
	 * Shared by every instance of this fragment; 0 or less means not loaded yet, and
	 * updateActionMenu then reads it from the preferences.
	 */
	public static long lastTestAlertTime;

	public View				rootView;

	/**
	 * While false, the next onScrolled call only snaps the scroll view back to 0 and skips the
	 * fades; onPageScrollStateChanged clears it when paging goes idle.
	 */
	public boolean			scrollPending				= true;
	public StatusIndicatorGridView statusIndicatorGrid;
	public View				backgroundMap;
	public View				backgroundAngel;
	public View				detailsSpace;
	public View				serviceIndicators;
	/**
	 * Fade range in pixels for the service indicators in onScrolled; it stays 0 until assigned
	 * elsewhere.
	 */
	public int				serviceIndicatorsOffset		= 0;
	public PlaceDetailsView	placeDetailsView;
	/**
	 * Fade range in pixels for the pager's page indicator.
	 */
	public int				pageIndicatorOffset			= 0;
	public View				mapCover;
	public WarningMapView	warningMap;
	public GoogleMap		googleMap;
	public OperationManager	taskQueue;
	/**
	 * Fade range for the map cover; reverseAnimate replaces 0 with 1.
	 */
	public int				mapCoverOffset				= 0;
	public Subscription		subscription;
	public Alert[]			alerts;
	public ExtScrollView	scrollView;
	/**
	 * Scroll position that onItemClick scrolls to when it opens the message.
	 */
	public int				scrollTopOffset				= 0;
	/**
	 * onScrollSettled snaps back when the scroll settles at or above this value.
	 */
	public int				scrollThreshold				= 0;
	public ContextMenuView	actionMenu;

	public Alert currentAlert;
	public SharedPreferences preferences;

	/**
	 * Set by showAlerts so that the camera move it starts does not trigger another fetch in
	 * onCameraIdle; onResume and a cancelled test alert reset it.
	 */
	public boolean		skipCameraUpdate;

	// pending test alert, null if there is none
	public Alert pendingTestAlert = null;
	// ends the period in which a sent test alert is valid
	public Timer			validTestAlarmTimer;
	// a seconds timer to display the countdown until the next test alert
	public Timer			nextTestAlarmTimer;
	/**
	 * Only cancelled in onDestroy.
	 */
	public Timer			alarmTimer;
	/**
	 * Keeps updateMap from adding the location marker more than once per fragment instance.
	 */
	public boolean			markerAdded					= false;

	public AlphaAnimation	mapCoverFade;
	public AlphaAnimation	serviceIndicatorsFade;
	public AlphaAnimation	pageIndicatorFade;

	/**
	 * Cached form of the "waiting" preference: -1 not read yet, 0 false, 1 true;
	 * saveTestAlertWaiting keeps it in step with the stored value.
	 */
	public int testAlertWaitingState = -1;

	/**
	 * Fades a view in as the scroll moves down: the target alpha is actPosition / range, clamped
	 * at 1, and the start alpha is lastPosition / range. Example: range 200, lastPosition 20,
	 * actPosition 50 gives 0.1 to 0.25, and actPosition 300 gives 1.0.
	 */
	public static AlphaAnimation reverseAnimate(
		int actPosition,
		int lastPosition,
		int range,
		View view,
		Animation oldAni )
	{
		Log2.root.verbose( "reverseAnimate(" +
			actPosition + ", " +
			lastPosition + ", " +
			range +
			")" );

		// A zero range, before any offset is measured, is replaced by 1 so the division cannot
		// divide by zero.
		if ( range == 0 )
			range = 1;

		final float alpha = Math.min( actPosition, range ) / (float) range;
		final float fromAlpha = lastPosition / (float) range;

		Log2.root.verbose( "reverse animating alpha to " + alpha
			+ " from " + fromAlpha );

		// Cancelling the running animation first keeps two fades from fighting over the same view.
		if ( oldAni != null )
			oldAni.cancel();

		final AlphaAnimation ani = new AlphaAnimation(
			fromAlpha, alpha );
		// Fill-after keeps the final alpha once the animation ends; without it the view would jump
		// back to full opacity.
		ani.setFillAfter( true );
		view.startAnimation( ani );

		return ani;
	}

	/**
	 * The mirror of reverseAnimate: fades a view out as the scroll moves down. Example: range 200,
	 * lastPosition 20, actPosition 50 gives (200-20)/200 = 0.9 to (200-50)/200 = 0.75, and any
	 * position at or beyond 200 gives 0.
	 */
	public static AlphaAnimation animateAlpha(
		int actPosition,
		int lastPosition,
		int range,
		View view,
		Animation oldAni)
	{
		final float alpha = range - Math.min( actPosition, range );
		final float lastAlpha = range - lastPosition;

		final float toAlpha = alpha / range;
		final float fromAlpha = lastAlpha / range;

		Log2.root.verbose( "animating alpha to " + toAlpha
			+ " from " + fromAlpha );

		if ( oldAni != null )
			oldAni.cancel();

		final AlphaAnimation ani = new AlphaAnimation(
			fromAlpha, toAlpha );
		ani.setFillAfter( true );
		view.startAnimation( ani );

		return ani;
	}

	/**
	 * Switches the page between two states and, when active, redraws the map, the menu and the
	 * service status. The inactive state needs a type 0 subscription that is disabled, or location
	 * turned off, or location permission missing. It shows backgroundAngel and hides the map, the
	 * indicators and the scroll view.
	 */
	public final void updateViews() {
		final FragmentActivity activity = getActivity();

		// hide map and messages if this is a passive GuardianAngel
		final boolean isInactiveGuardianAngel =
			( activity != null )
			&& ( subscription != null )
			&& ( subscription.getType() == 0 )
			&&
				( !subscription.isEnabled() || !DeviceInfo.isLocationEnabled( activity ) || !DeviceInfo.hasLocationPermissions( activity ) );

		Log2.root.debug( "updateViews: isInactiveGuardianAngel %s",
			isInactiveGuardianAngel );

		placeDetailsView.setActive( !isInactiveGuardianAngel );
		if( isInactiveGuardianAngel ) {
			backgroundAngel.setVisibility( View.VISIBLE );
			backgroundMap.setVisibility( View.INVISIBLE );
			if ( serviceIndicators != null )
				serviceIndicators.setVisibility( View.INVISIBLE );
			statusIndicatorGrid.setVisibility( View.INVISIBLE );
			scrollView.setVisibility( View.INVISIBLE );
			scrollView.setEnabled( false );
		} else {
			backgroundAngel.setVisibility( View.INVISIBLE );
			backgroundMap.setVisibility( View.VISIBLE );
			if ( serviceIndicators != null )
				serviceIndicators.setVisibility( View.VISIBLE );
			statusIndicatorGrid.setVisibility( View.VISIBLE );
			scrollView.setVisibility( View.VISIBLE );
			scrollView.setEnabled( true );

			updateMap();

			// update the map send test alert menu item
			updateActionMenu();

			if ( subscription != null ) {
				final ProfileManager profileManager = ProfileManager.getInstance( getActivity() );
				final String id = subscription.getId();
				final ServiceStatusCallback callback = new ServiceStatusCallback( this );
				// Holds the profile manager's lock while reading the status map and starting the
				// resolver.
				synchronized ( profileManager ) {
					Log2.root.debug( "resolveServiceStatus( " + id + " )" );
					final HashMap status = profileManager.getServiceStatus( id );
					// use the known status if both services are present, else resolve it from the service area
					if ( status.containsKey( "dwd" ) && status.containsKey( "kwrn" ) ) {
						// Both keys already present means the status is known, so the callback
						// gets it at once and no resolver task runs.
						callback.onSuccess2( status );
					} else {
						final ServiceAreaManager serviceAreaManager =
							ServiceAreaManager.getInstance( profileManager.mContext );
						// The coordinates come from the profile manager's device copy of the
						// subscription, looked up by id, not from the subscription field.
						if ( profileManager.device.getSubscription( id ) != null ) {
							final float[] coordinates =
								profileManager.device.getSubscription( id ).getCoordinates();
							if ( coordinates != null ) {
								final LatLng location = new LatLng( coordinates[0], coordinates[1] );
								final ServiceStateHandler handler =
									new ServiceStateHandler( profileManager, id, callback );
								Log2.root.debug( "resolveServiceState" );
								new ServiceStateResolver( serviceAreaManager, handler, location )
									.execute( new Void[0] );
							} else {
								// Without coordinates there is nothing to resolve, so the callback
								// is told that it failed, with null arguments.
								callback.onFailure2( null, null );
							}
						} else {
							Log2.root.error( "subscription not found " + id );
							callback.onFailure2( null, null );
						}
					}
				}
			}
		}
	}

	@Override
	public final void invalidate() {
		updateViews();
	}

	/**
	 * Builds a plain-text share intent: the headline, then description, instruction and web link,
	 * each added only when non-empty and set off by a blank line. The context is cast to Activity,
	 * so a context that is not an Activity throws ClassCastException.
	 */
	public static ShareCompat.IntentBuilder createShareIntent( final Context context, final Alert alert ) {
		final StringBuilder text = new StringBuilder();
		final String web = alert.getWeb();
		final String instruction = alert.getInstruction();
		final String description = alert.getDescription();

		text.append( alert.getHeadline() );

		if ( ( description != null ) && !description.isEmpty() )
		{
			text.append( "\n\n" );
			text.append( description );
		}

		if ( ( instruction != null ) && !instruction.isEmpty() )
		{
			text.append( "\n\n" );
			text.append( instruction );
		}

		if ( ( web != null ) && !web.isEmpty() )
		{
			text.append( "\n\n" );
			text.append( web );
		}
		final ShareCompat.IntentBuilder shareIntentBuilder =
			ShareCompat.IntentBuilder.from( (Activity) context );

		shareIntentBuilder.setType( "text/plain" );
		shareIntentBuilder.setChooserTitle( context.getText( R.string.share_message ) );
		shareIntentBuilder.setText( text.toString() );
		shareIntentBuilder.setSubject( context.getString( R.string.mail_subject ) );

		return shareIntentBuilder;
	}

	/**
	 * Stops camera-driven fetching while paused, returns the message to the top and lets the pager
	 * swipe again.
	 */
	@Override
	public final void onPause() {
		super.onPause();
		Log2.root.debug( "onPause" );
		// forward the pause to the map view
		warningMap.mapView.onPause();

		// Removing the idle listener keeps a paused page from submitting alert fetches for camera
		// moves.
		if ( googleMap != null )
			googleMap.setOnCameraIdleListener( null );

		scrollToTop();

		// enable the pager
		if ( pager != null )	pager.setPagingEnabled( true );
	}

	/**
	 * Re-registers the camera idle listener and clears skipCameraUpdate, so the next idle camera
	 * fetches alerts again before updateViews redraws.
	 */
	@Override
	public final void onResume() {
		super.onResume();
		Log2.root.debug( "onResume" );
		// forward the resume to the map view
		warningMap.mapView.onResume();
		Log2.root.debug( "onResume" );

		if ( googleMap != null ) {
			googleMap.setOnCameraIdleListener( this );
		}

		skipCameraUpdate = false;
		updateViews();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		Log2.root.debug( "onDestroy" );
		// forward the destruction to the map view
		warningMap.mapView.onDestroy();

		// Closes this fragment's own queue, then cancels and nulls each timer so no scheduled task
		// runs after destruction.
		taskQueue.close();
		if ( alarmTimer != null ) {
			alarmTimer.cancel();
			alarmTimer = null;
		}
		if ( validTestAlarmTimer != null ) {
			validTestAlarmTimer.cancel();
			validTestAlarmTimer = null;
		}
		if ( nextTestAlarmTimer != null ) {
			nextTestAlarmTimer.cancel();
			nextTestAlarmTimer = null;
		}
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		warningMap.onLowMemory();
	}

	@Override
	public final void onCreate( final Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		// enable the options menu
		setHasOptionsMenu( true );
	}

	/**
	 * Hiding and showing the fragment reuses the pause and resume paths, so the map view and
	 * camera listener follow visibility as well.
	 */
	@Override
	public final void onHiddenChanged( final boolean hidden ) {
		if ( hidden )
			onPause();
		else
			onResume();
	}

	@Override
	public final void onCreateOptionsMenu( final Menu menu, final MenuInflater inflater ) {
		menu.clear();
		inflater.inflate( R.menu.main, menu );
	}

	/**
	 * Only the page the user sees refreshes its menu.
	 */
	@Override
	public final void onPageSelected( final int position ) {
		if ( getUserVisibleHint() )	{
			Log2.root.debug( "onPageSelected: %d", position );
			updateActionMenu();
		}
	}

	@Override
	public final View onCreateView(
		final LayoutInflater inflater,
		final ViewGroup container,
		final Bundle savedInstanceState ) {
		// Views from placeDetailsView are looked up in that view; the rest are looked up in
		// rootView.
		rootView = inflater.inflate( R.layout.fragment_place, container, false );
		placeDetailsView = (PlaceDetailsView)rootView.findViewById( R.id.place_details_view );
		scrollView = (ExtScrollView)rootView.findViewById( R.id.scroll );

		try {
			serviceIndicators = rootView.findViewById( R.id.service_indicators );
			final ServiceIndicatorView indicatorTelderio =
				(ServiceIndicatorView)rootView.findViewById( R.id.service_indicator_telderio );
			// Tags the indicator with service number 1; a layout without these views throws here,
			// and the catch leaves serviceIndicators as whatever was found, possibly null.
			indicatorTelderio.setService( 1 );
		} catch ( final Throwable th ) {
			// ignore missing service indicator views
		}
		statusIndicatorGrid = (StatusIndicatorGridView)placeDetailsView.findViewById(
			R.id.status_indicator_icon_grid );

		backgroundMap = rootView.findViewById( R.id.background_map );
		backgroundAngel = rootView.findViewById( R.id.background_angel );
		detailsSpace = rootView.findViewById( R.id.details_space );

		mapCover = rootView.findViewById( R.id.map_cover );
		warningMap = (WarningMapView)rootView.findViewById( R.id.warning_map );
		warningMap.onCreate( savedInstanceState );
		// googleMap stays null until the map reports ready; updateMap and onCameraIdle skip their
		// work until then.
		warningMap.setOnMapReadyCallback( new MapReadyCallback( 1, this ) );
		actionMenu = (ContextMenuView)rootView.findViewById(
			R.id.actionmenu );

		// Holds the test alert time and "waiting" flag read by updateActionMenu and written by
		// saveTestAlertWaiting.
		preferences = requireActivity().getSharedPreferences( "kwrn:pref:id:alerts", Context.MODE_PRIVATE );
		// clear any previously pending test alert that is stored in memory
		pendingTestAlert = null;

		placeDetailsView.setOnItemSelectedListener( this );
		statusIndicatorGrid.setOnItemClickListener( this );
		if ( serviceIndicators != null )
			serviceIndicators.setOnClickListener( this );
		scrollView.setOnClickListener( this );
		scrollView.setOnScrollChangedListener( this );
		actionMenu.setOnClickListener( this );
		backgroundAngel.setOnClickListener( this );

		// an own queue: onDestroy closes it, which must not stop the shared one
		taskQueue = OperationManager.createAnonymous();

		// The one-element array lets the listener be handed a reference to itself although it is
		// built in the same statement.
		final ViewTreeObserver.OnGlobalLayoutListener[]
			layoutListener = new ViewTreeObserver.OnGlobalLayoutListener[1];
		layoutListener[0] =
			new LayoutListener( this, layoutListener );
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(
			layoutListener[0] );

		// A subscription set before the view existed is passed on here, because setSubscription
		// skips the details view while it is null.
		if ( subscription != null )
			placeDetailsView.setSubscription( subscription );

		// Applies the fades for scroll position 0 once, so the indicators and cover start in their
		// top-of-page state.
		onScrolled( 0, 0, 0, 0 );

		return rootView;
	}

	/**
	 * Also called when pausing and after a test alert is cancelled, so the page reopens with the
	 * message collapsed.
	 */
	public final void scrollToTop() {
		scrollView.smoothScrollTo( 0, 0 );
	}

	/**
	 * May be called before onCreateView; the details view then receives the subscription there.
	 */
	public final void setSubscription( final Subscription sub ) {
		subscription = sub;

		if ( placeDetailsView != null )
			placeDetailsView.setSubscription( sub );
	}

	/**
	 * Shows the alerts found in the visible map bounds (AlertsCallback, on the UI thread). The camera
	 * then moves to them; that move must not start another refresh, so skipCameraUpdate is set.
	 */
	public final void showAlerts( final Alert[] newAlerts ) {
		alerts = newAlerts;
		skipCameraUpdate = true;
		if ( warningMap != null ) {
			warningMap.adapter.warnings = newAlerts;
			warningMap.adapter.notifyDataSetChanged();
		}
		if ( placeDetailsView != null )
			placeDetailsView.setWarnings( newAlerts );
		updateActionMenu();
		updateMap();
	}

	/**
	 * Dispatches on the clicked view. The action menu has three modes, chosen as in
	 * updateActionMenu: test alert when there are no alerts or one test alert is pending,
	 * acknowledge for an unread acknowledgeable alert, otherwise share.
	 */
	@Override
	public final void onClick( final View view ) {
		if ( view == serviceIndicators ) {
			startActivity( new Intent( getActivity(),
				ServiceDetailsActivity.class ) );
		} else if ( view == backgroundAngel ) {
			final MainActivity activity = (MainActivity)requireActivity();
			activity.angelSettings.setDevice( activity.device );
			activity.navigator.showGuardianAngel();
		} else if ( view == actionMenu ) {
			Log2.root.debug( "action menu clicked" );

			if ( ( alerts == null ) || ( alerts.length == 0 ) || ( pendingTestAlert != null ) ) {
				Log2.root.debug( "testAlertAction" );

				// a previous test alert request timeout timer is active
				if ( nextTestAlarmTimer != null || validTestAlarmTimer != null ) {
					if ( validTestAlarmTimer != null ) {
						Log2.root.debug( "alert cancelled manually" );
						validTestAlarmTimer.cancel();
						validTestAlarmTimer = null;

						// remove the test alert from the screen mem cache
						Alert[] newAlerts;
						// Test alerts are dropped from the alerts held in memory. With
						// pendingTestAlert cleared and skipCameraUpdate reset, onCameraIdle() below
						// can fetch the alerts in view again.
						if ( ( alerts != null ) && ( alerts.length != 0 ) ) {
							final ArrayList<Alert> result =
								new ArrayList<Alert>();
							// Example: alerts {A, T, B} with T a test alert become {A, B}; a null
							// or empty array is kept as it is.
							for ( final Alert alert : alerts ) {
								if ( !alert.isTest() )
									result.add( alert );
							}
							newAlerts =
								result.toArray( new Alert[result.size()] );
						} else {
							newAlerts = alerts;
						}
						alerts = newAlerts;
						pendingTestAlert = null;
						skipCameraUpdate = false;

						// Called directly so the alerts in the current map bounds are fetched
						// again at once, without waiting for the camera to move.
						this.onCameraIdle();
						updateViews();
						// scroll back outside of screen
						scrollToTop();
					}
				} else {
					// request a test alert
					final TestAlertClickListener onClick =
						new TestAlertClickListener( this );

					// Sending a test alert needs an enabled subscription; otherwise a dialog
					// explains that the subscription has to be enabled first.
					if ( subscription.isEnabled() ) {
						final Context context = requireActivity();
						final String title =
							context.getResources().getString( R.string.title_send_test_alert );
						final String message =
							context.getResources().getString( R.string.msg_explain_send_test_alert );
						final String positive =
							context.getResources().getString( android.R.string.ok );
						final String negative =
							context.getResources().getString( R.string.cancel );

						// The same listener serves both the neutral (cancel) and the positive
						// button; it tells them apart by the button it receives.
						final AlertDialog.Builder alertDialogBuilder =
							new AlertDialog.Builder( context ).
									setMessage( message ).
									setTitle( title ).
									setCancelable( true ).
									setNeutralButton( negative,	onClick );

						if ( positive != null )
							alertDialogBuilder.
								setPositiveButton( positive,	onClick );
						else
							alertDialogBuilder.
								setPositiveButton( android.R.string.ok,	onClick );

						final AlertDialog alertDialog =
							alertDialogBuilder.create();
						alertDialog.show();
					} else {
						Dialogs.showMessageDialog(
							requireActivity(),
							R.string.title_send_test_alert,
							R.string.msg_explain_enable_sub_for_test_alert );
					}
				}
			} else {
				// Acknowledgement goes to the task queue with the alert's provider, incident and
				// id, and MessageReadCallback handles the answer; an alert without an incident
				// throws.
				if ( ( currentAlert != null )
					&& currentAlert.isAcknowledgeable()
					&& !currentAlert.isRead() ) {
					if ( currentAlert != null ) {
						if( currentAlert.getIncident() != null) {
							final Request task = AlertRequests.acknowledge( getActivity(),
								currentAlert.getProviderId(),
								currentAlert.getIncident(),
								currentAlert.getId() );
							taskQueue.submitWithHandler( task, task.ttl,
								new MessageReadCallback( this ) );
						}
						else {
							throw new RuntimeException( "alert without incident" );
						}
					}
				} else {
					Log2.root.debug( "shareMessageAction: currentAlert %s", currentAlert );

					if ( ( currentAlert != null ) && ( getActivity() != null ) ) {
						final ShareCompat.IntentBuilder shareIntent =
							createShareIntent( getActivity(), currentAlert );
						shareIntent.startChooser();
					}

					// disable the pager
					if ( pager != null )
						pager.setPagingEnabled( false );
					else
						Log2.root.error( "parent pager is null" );

					if ( pager != null )
						pager.setPagingEnabled( false );
				}
			}
		}
	}

	/**
	 * Toggles the message: scrolled anywhere below 0 it goes back to the top and swiping is
	 * allowed again; at 0 it scrolls to scrollTopOffset and swiping is turned off.
	 */
	@Override
	public final void onItemClick( final AdapterView<?> l, final View v, final int position, final long id ) {
		// scroll content up or down
		if ( scrollView.getScrollY() != 0 ) {
			Log2.root.debug( "onItemClick: scrolling message down (scroll-y %d)",
				scrollView.getScrollY() );
			scrollToTop();

			// enable the pager
			if ( pager != null )	pager.setPagingEnabled( true );
		} else {
			Log2.root.debug( "onItemClick: scrolling message up (scroll-y-top %d)",
				scrollTopOffset );
			scrollView.smoothScrollTo( 0, scrollTopOffset );

			// disable the pager
			if ( pager != null )	pager.setPagingEnabled( false );
		}

		// give time to scroll event to finish
		scrollView.postDelayed(
			new ScrollRunnable( this, 0 ),
			200 );
	}

	/**
	 * Repeated selection of the same alert is ignored; a null alert is stored but leaves the menu
	 * as it was.
	 */
	@Override
	public final void onAlertSelected( final Alert alert ) {
		if ( currentAlert == alert )
			return;

		Log2.root.verbose( "onItemSelected( "
			+ ( alert != null ? alert.getId() : "null" )
			+ " )" );

		currentAlert =
			alert;

		if ( alert != null ) {
			updateActionMenu();
		}
	}

	/**
	 * At or above scrollThreshold the message snaps back: the remaining fling is stopped after 10
	 * ms and a ScrollRunnable follows after 100 ms.
	 */
	@Override
	public final void onScrollSettled(
		final ScrollView scrollView ) {
		final int scrollY =
			this.scrollView.getScrollY();

		if ( scrollY <= scrollThreshold ) {
			// stop what is left of a fling, so the smooth scroll below starts from rest
			this.scrollView.postDelayed( () -> this.scrollView.fling( 0 ), 10 );
			this.scrollView.postDelayed( new ScrollRunnable( this, 1 ), 100 );
		}

		// enable the pager only at the top position
		if ( pager != null )
			pager.setPagingEnabled( scrollView.getScrollY() == 0 );
	}

	/**
	 * Each scroll step drives three fades from the old to the new vertical position t, forwards
	 * the offsets to the status grid and shows the action menu only near the bottom.
	 */
	@Override
	public final void onScrolled( final int l, final int t, final int oldl, final int oldt ) {
		if ( !scrollPending ) {
			scrollPending = true;
			scrollView.scrollTo( 0, 0 );

			return;
		}

		if ( warningMap != null )
			mapCoverFade = reverseAnimate( t, oldt, mapCoverOffset,
				mapCover, mapCoverFade );

		if ( serviceIndicators != null )
			serviceIndicatorsFade = animateAlpha( t, oldt, serviceIndicatorsOffset,
				serviceIndicators, serviceIndicatorsFade );

		if ( pageIndicator != null )
			pageIndicatorFade = animateAlpha( t, oldt, pageIndicatorOffset,
				pageIndicator, pageIndicatorFade );

		if ( statusIndicatorGrid != null ) {
			statusIndicatorGrid.onScrollChanged( l, t, oldl, oldt );
		} else {
			Log2.root.error( "onScrollChanged: no statusIndicatorGrid" );
		}

		// show the action menu only when the message is scrolled to its bottom
		if ( actionMenu != null ) {
			// 10 dp in pixels, for example 20 px at density 2.0; the menu shows only when t > 0
			// and the view is within that distance of its bottom.
			final int px_10 = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP, 10, requireContext().getResources().
					getDisplayMetrics() );
			final int visibility =
				( ( t > 0 ) && scrollView.isAtBottom( px_10 ) ) ?
					View.VISIBLE : View.INVISIBLE;

			actionMenu.setVisibility( visibility );
		} else {
			Log2.root.error( "onScrollChanged: no actionMenu" );
		}
	}

	/**
	 * Geometry type 3 is tested as a multipolygon and type 2 as a polygon; any other type never
	 * contains the point.
	 */
	public static boolean isPointInAlert( final Alert alert, final LatLng pt ) {
		final GeoJson geometry = alert.getGeometry();
		final int geometryType = geometry.getType();
		switch ( geometryType ) {
			case 3:
				return GeoUtils.isInsideMultiPolygon( pt,
					geometry.getMultiPolygon() );
			case 2:
				return GeoUtils.isInsidePolygon( pt,
					geometry.getPolygon() );
			default:
				return (false);
		}
	}

	/**
	 * Chooses the menu's icon and text. Nothing happens until both subscription and alerts are
	 * set. With no alerts or a pending test alert it starts the test alert timers and shows
	 * waiting, cancel or send. Otherwise currentAlert decides: acknowledge, acknowledged (icon -1)
	 * or share.
	 */
	public final void updateActionMenu() {
		if ( ( subscription != null )
			&& ( alerts != null ) ) {
			if ( ( alerts.length == 0 ) || ( pendingTestAlert != null ) ) {
				// no alert available, so show "send test alarm"
				final SimpleDateFormat sdf = new SimpleDateFormat( "m:ss", Locale.getDefault() );

				// calculate the time difference since having sent a test alert
				final long now = System.currentTimeMillis();
				final SharedPreferences preferences = this.preferences;
				// A stored 0 means no test alert was ever sent; the difference to now is then
				// huge, so no timer starts and the plain send text shows.
				if ( lastTestAlertTime <= 0 )
					lastTestAlertTime = preferences.getLong( "kwrn:pref:key:testalert:time", 0 );
				final long timeSinceLastTestAlert = now - lastTestAlertTime;

				// within two minutes a pending test alarm is still valid (-> validTestAlarmTimer)
				if ( ( timeSinceLastTestAlert < 120000L ) &&
					( pendingTestAlert != null ) &&
					( validTestAlarmTimer == null ) ) {
					Log2.root.debug( "creating a valid test alarm timer" );
					validTestAlarmTimer = new Timer( "valid-test-alarm" );
					final ValidTestAlarmTimeout timerTask =
						new ValidTestAlarmTimeout( this );
					validTestAlarmTimer.schedule( timerTask, 120000L - timeSinceLastTestAlert );
				}

				// display a countdown timer until a valid test alarm can be sent
				if ( ( timeSinceLastTestAlert < 300000L )
					&& ( validTestAlarmTimer == null ) && ( nextTestAlarmTimer == null ) ) {
					Log2.root.debug( "creating a next test alarm timer" );
					nextTestAlarmTimer = new Timer( "next-test-alarm" );
					final NextTestAlarmTimer timerTask =
						new NextTestAlarmTimer( this, sdf );
					final long timeout = 1000;
					nextTestAlarmTimer.schedule( timerTask, 0, timeout );
				}

				// Within 120000 ms a stored "waiting" flag takes over the menu and ends the method
				// before the cancel or send text is chosen.
				if ( timeSinceLastTestAlert < 120000L ) {
					if ( testAlertWaitingState < 0 )
						testAlertWaitingState =
							preferences.getBoolean( "kwrn:pref:key:testalert:waiting", false ) ? 1 : 0;

					if ( testAlertWaitingState > 0 ) {
						actionMenu.bindContent(
							R.drawable.icn_context_menu_alarm,
							R.string.test_alert_waiting );
						return;
					}
				}

				if ( validTestAlarmTimer != null ) {
					// Verwenden Sie die Schaltfläche, um den laufenden Test abzubrechen
					actionMenu.bindContent(
						R.drawable.icn_context_menu_alarm,
						R.string.test_alert_cancel );
				} else {
					// Verwenden Sie zum Senden die Taste unten
					actionMenu.bindContent(
						R.drawable.icn_context_menu_alarm,
						R.string.test_alert );
				}
			} else if( currentAlert != null ) {
				final int contextMenuIconResourceId;
				final int contextMenuNameResourceId;
				if ( currentAlert.isAcknowledgeable() ) {
					if( currentAlert.isRead() ) {
						contextMenuIconResourceId = -1;
						contextMenuNameResourceId = R.string.acknowledged_message;
					} else {
						contextMenuIconResourceId =
							R.drawable.icn_context_menu_acknowledge;
						contextMenuNameResourceId =
							R.string.acknowledge_message;
					}
				} else {
					contextMenuIconResourceId =
						R.drawable.icn_context_menu_androidshare;
					contextMenuNameResourceId =
						R.string.share_message;
				}
				actionMenu.bindContent( contextMenuIconResourceId,
					contextMenuNameResourceId );
			}
		}
	}

	/**
	 * Updates the in-memory state first, then writes the flag asynchronously with apply(), so
	 * updateActionMenu sees the new value at once.
	 */
	public final void saveTestAlertWaiting(
		final SharedPreferences preferences, final boolean waiting ) {
		testAlertWaitingState = waiting ? 1 : 0;

		preferences.
			edit().
			putBoolean( "kwrn:pref:key:testalert:waiting", waiting ).
			apply();
	}

	/**
	 * Needs the map view, subscription, context and googleMap. It adds the location marker once,
	 * then frames the camera: on the bounds of all alerts with 20 px padding, or without alerts on
	 * the point at zoom 14.
	 */
	public final void updateMap() {
		// Punkt entsprechend Benutzereingabe auf Karte setzen
		if ( ( warningMap != null )
			&& ( subscription != null )
			&& ( getContext() != null )
			&& ( googleMap != null ) ) {
			final float[] coordinates = subscription.getCoordinates();
			if ( coordinates != null ) {
				final LatLng pt = new LatLng( coordinates[0], coordinates[1] );

				if ( !markerAdded ) {
					final int markerType;
					if ( subscription.getType() == 0 ) {
						markerType = R.id.mapmarkertype_guardianangel;
					} else {
						markerType = R.id.mapmarkertype_subscription;
					}
					final SparseArray<Object> markers =
						warningMap.sparseTags;
					{
						// hide the previous marker
						final Object marker =
							markers.get( 1 );
						if( ( warningMap.map != null ) && (marker != null) ) {
							if( marker instanceof CircleOptions ) {
								((CircleOptions)marker).visible( false );
							} else if( marker instanceof MarkerOptions ) {
								((MarkerOptions) marker).visible( false );
							}
						}
					}

					{
						if( markerType == R.id.mapmarkertype_subscription ) {
							final MarkerOptions markerOptions = new MarkerOptions();
							markerOptions.position( pt );
							markerOptions.alpha( 0.8f );
							markerOptions.anchor( 0.5f, 1.0f );
							// Ensure that the current location marker is placed above the others
							markerOptions.zIndex( Float.MAX_VALUE );

							markerOptions.icon( BitmapDescriptorFactory.defaultMarker() );

							markers.put( 1, markerOptions );
						} else if( markerType == R.id.mapmarkertype_guardianangel ) {
							// Type 0 subscriptions also turn on the map's own location layer, and
							// only with location permission; a SecurityException still turns it
							// back off.
							if ( ( warningMap.map != null ) && DeviceInfo.hasLocationPermissions( warningMap.getContext() ) ) {
								try {
									warningMap.map.setMyLocationEnabled( true );
								} catch ( final SecurityException e ) {
									Log2.root.warnWithException(
										e,
										"setMarker: exception after checking location permissions" );
									warningMap.map.setMyLocationEnabled( false );
								}
							}

							final CircleOptions markerOptions = new CircleOptions();
							markerOptions.center( pt );
							// Type 0 subscriptions get a circle centred on the point with this
							// radius. Other subscriptions get a marker.
							markerOptions.radius( 1000.0 );
							markerOptions.strokeWidth( 2.0f );
							markerOptions.strokeColor(
								ResourceUtil.getColor2( warningMap.getContext(),
									R.color.mapmarker_guardianangel_stroke ) );
							markerOptions.fillColor(
								ResourceUtil.getColor2( warningMap.getContext(),
									R.color.mapmarker_guardianangel_fill ) );

							markers.put( 1, markerOptions );
						}
					}

					{
						// add the new marker to the map
						final Object marker =
							markers.get( 1 );
						final GoogleMap map = warningMap.map;

						if ( map != null ) {
							if ( marker instanceof CircleOptions ) {
								map.addCircle( (CircleOptions) marker );
							} else if ( marker instanceof MarkerOptions ) {
								map.addMarker(
									(MarkerOptions) marker );
							}
						}
					}

					// Set even when warningMap.map was null and nothing was added to the map.
					markerAdded = true;
				}

				if ( ( alerts != null ) && ( alerts.length != 0 ) ) {
					final LatLngBounds bounds = Alert.getDisplayBounds( Arrays.asList( alerts ) );

					Log2.root.verbose( "%s: updateMap: moving camera to %s", this, bounds );

					if ( bounds == null )
						throw new NullPointerException( "bounds must not be null" );

					// Animates to the bounds; onCameraIdle sees skipCameraUpdate from showAlerts
					// and does not fetch for this move.
					googleMap.animateCamera( CameraUpdateFactory.newLatLngBounds( bounds, 20 ) );
				} else {
					Log2.root.verbose( "%s: updateMap: moving camera to %s at zoom %d",
						this, pt, 14 );

					googleMap.moveCamera(
						CameraUpdateFactory.newLatLngZoom( pt, 14.0f ) );
				}
			}
		}
	}

	@Override
	public final void onPageScrolled( final int position, final float offset, final int offsetPixels ) {
	}

	/**
	 * State 0 is idle paging: the message is reset to the top and scrollPending is cleared, so the
	 * next onScrolled call only snaps back.
	 */
	@Override
	public final void onPageScrollStateChanged( final int state ) {
		if ( state == 0 ) {
			scrollView.scrollTo( 0, 0 );
			scrollPending = false;
		}
	}

	/**
	 * Runs after each camera move. Above zoom 16 it only animates back to 16, and the idle at the
	 * end of that animation does the fetch. Example: zoom 17.5 animates to 16, then fetches for
	 * the new bounds.
	 */
	@Override
	public final void onCameraIdle() {
		if ( googleMap == null )
			return;

		Log2.root.debug( "%s: onCameraIdle: current cam-pos %s at zoom %f",
			this, googleMap.getCameraPosition().target, googleMap.getCameraPosition().zoom );

		// smooth zoom back if the zoom level is too much
		final int bestZoom;
		if ( googleMap.getCameraPosition().zoom > 16.0f ) {
			bestZoom = 16;
		} else {
			bestZoom = -1;
		}

		if ( bestZoom >= 0 ) {
			googleMap.animateCamera( CameraUpdateFactory.zoomTo( bestZoom ) );
		} else {
			final LatLngBounds bounds = googleMap.getProjection().getVisibleRegion().latLngBounds;

			// refresh the map alerts within the visible bounds
			if ( !skipCameraUpdate && ( subscription != null ) && ( getActivity() != null ) ) {
				final FragmentActivity activity = getActivity();
				AlertsInBoundsTask task;
				// reuse a cached request for the same bounds
				synchronized ( AlertsInBoundsTask.class ) {
					final String key = Request.createKey( AlertsInBoundsTask.class, bounds, null );
					task = (AlertsInBoundsTask) Request.getCached( key );
					if ( task == null ) {
						task = new AlertsInBoundsTask( activity, bounds, null );
						Request.putCached( key, task );
					}
				}
				// The result goes to AlertsCallback, which delivers it to showAlerts; 60000 ms is
				// passed along with the task.
				taskQueue.submitWithHandler( task, 60000L,
					new AlertsCallback( this ) );
			}
		}
	}
}
