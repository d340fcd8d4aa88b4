/*
 * Shows a map of alerts under a scrollable details panel. When the camera settles, alert ids for
 * the visible bounds load through a cached request; map and marker taps resolve alert ids and load
 * the full alerts into the details view, which then fades in. Settling the scroll below baseScroll
 * fades the details out, and the map returns to the front. The scroll offsets are computed once,
 * after the first layout with a non-zero visible height. Lifecycle calls are forwarded to the map
 * view, and the camera idle listener is detached on pause and reattached on resume.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.log.Log2;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.AdapterView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import callbacks.AcknowledgeCallback;
import callbacks.AlertsCallback;
import app.ui.detail.WarningMapCallback;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.content.AlertDetailsLoader;
import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.ui.views.ContextMenuView;
import de.fraunhofer.fokus.android.telderio.ui.views.ExtScrollView;
import de.fraunhofer.fokus.android.telderio.ui.views.PlaceDetailsView;
import de.fraunhofer.fokus.android.telderio.ui.views.StatusIndicatorGridView;
import de.fraunhofer.fokus.android.telderio.ui.views.WarningMapView;

import app.fetch.AlertIdsInBoundsTask;
import app.fetch.AlertRequests;
import app.fetch.OperationManager;
import app.fetch.Request;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;

import profile.ProfileManager;

import app.support.DeviceInfo;

import app.task.CompletionHandler;

/**
 * An activity showing the warning map and details on the warnings in the visible map area.
 * <p>
 *
 * @see PlaceDetailsView
 * @see StatusIndicatorGridView
 * @see WarningMapView
 */
public final class WarningMapActivity
        extends AppCompatActivity
        implements ExtScrollView.ScrollListener,
                   View.OnClickListener,
                   AdapterView.OnItemClickListener,
                   GoogleMap.OnMapClickListener,
                   GoogleMap.OnMarkerClickListener,
                   GoogleMap.OnCameraIdleListener,
                   Animation.AnimationListener,
                   PlaceDetailsView.OnAlertSelectedListener
{
	public static final int DEFAULT_FLAGS = 0;

	public ViewGroup rootView;
	public PlaceDetailsView placeDetailsView;
	public WarningMapView warningMapView;
	public GoogleMap mapController;
	public ExtScrollView scrollView;
	public StatusIndicatorGridView statusIndicatorGrid;
	public ContextMenuView actionMenu;
	public View mapCover;
	public View backgroundMap;
	public View progressBackground;
	public View progressBar;
	/**
	 * Resting scroll offset of the details panel, 15% of the visible height; a visible height of
	 * 2000 gives 300. Settling below it fades the details out.
	 */
	public int baseScroll;
	/**
	 * 60% of the visible height (1200 for 2000); onItemClick scrolls here when the panel is at or
	 * under baseScroll.
	 */
	public int topScroll;
	/**
	 * 75% of the visible height (1500 for 2000), passed to reverseAnimate to drive the map cover
	 * while scrolling.
	 */
	public int expandedScroll;
	/**
	 * Set equal to baseScroll; a settle position at most this far above baseScroll schedules a
	 * fade-in.
	 */
	public int scrollThreshold;
	/**
	 * Latest fade animations made by doFade; the animation callbacks compare by identity against
	 * detailsFadeOut to tell a fade-out from anything else.
	 */
	public AlphaAnimation detailsFadeIn;
	public AlphaAnimation detailsFadeOut;
	public AlphaAnimation coverAnimation;
	/**
	 * Set by onAlertSelected; it decides the action menu's content and what a click on the menu
	 * does.
	 */
	public Alert selectedAlert;
	/**
	 * Created in onCreate and closed in onDestroy; runs the bounds loads and acknowledge requests.
	 */
	public OperationManager taskRunner;
	/**
	 * At most one bounds load is tracked here; onCameraIdle cancels the previous one before starting the
	 * next.
	 */
	public Future pendingLoad = null;
	/**
	 * Read from the "coords" extra; when null, setUpMap leaves the camera where it is.
	 */
	public LatLng initialCoords;
	public int initialZoom = 10;

	@Override
	public void onCreate( Bundle state )
	{
		super.onCreate( state );
		setContentView( R.layout.activity_warningmap );

		// wire finds the views used by the later steps and the layout listener, and
		// handleArguments runs before setUpMap so the initial center and zoom are already set when
		// the camera is moved.
		wire( state );
		handleArguments( );
		setUpMap( );

		// create task runner to fetch warnings
		taskRunner = OperationManager.createAnonymous( );

		// capture available display height after layout creation
		rootView.getViewTreeObserver( ).addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener( )
				{
					@Override
					public void onGlobalLayout( )
					{
						Log2.root.debug( "onGlobalLayout" );

						final
						int visibleHeight = PagerFragment.getVisibleHeight( WarningMapActivity.this, rootView );
						Log2.root.debug( "onGlobalLayout: got visible height %s", visibleHeight );
						// Zero means the layout is not measured yet; returning keeps the listener
						// registered, so it retries on the next layout pass.
						if ( 0 == visibleHeight )
						{
							return;
						}

						final View warningOverviewView = findViewById( R.id.warning_overview );
						final View placeHolderView = findViewById( R.id.place_holder );
						// For a visible height of 2000 this gives (int)(2000 * 0.15) = 300.
						final int initialBaseScroll = (int) ( visibleHeight * 0.15f );
						baseScroll = initialBaseScroll;
						Log2.root.debug( "onGlobalLayout: initialBaseScroll: %s", initialBaseScroll );
						statusIndicatorGrid.setBaseScroll( baseScroll );

						final
						int heightDiff = visibleHeight - warningOverviewView.getHeight( );

						// the place holder takes the visible height not covered by the warning overview
						final
						ViewGroup.LayoutParams layoutParams = placeHolderView.getLayoutParams( );
						// The place holder fills the visible height left above the warning
						// overview; with a visible height of 2000 and an 800 px overview, it
						// becomes 1200.
						layoutParams.height = heightDiff;
						placeHolderView.setLayoutParams( layoutParams );

						scrollThreshold = initialBaseScroll;

						expandedScroll = (int) ( visibleHeight * 0.75f );

						topScroll = (int) ( 0.6 * visibleHeight ) + 0;

						// Starts the panel at its resting offset now that baseScroll is known.
						scrollView.scrollTo( 0, baseScroll );
						// Removed so the offsets are computed once; later layout passes do not
						// reset the scroll.
						rootView.getViewTreeObserver( ).removeOnGlobalLayoutListener( this );
					}
				}
		);

		// dummy scroll event to initially hide elements depending on scroll offset
		onScrolled( 0, 0, 0, 0 );
	}

	/**
	 * Selects {@code alert} and updates the context menu for it.
	 * <p>
	 *
	 * @param alert the alert.
	 */
	@Override
	public void onAlertSelected( final Alert alert )
	{
		// A null alert is still stored, which clears the selection, but the menu is not rebound in
		// that case.
		Log2.root.debug( "onItemSelected( " + ( null != alert ? alert.getId( ) : "null" ) + " )" );
		selectedAlert = alert;
		if ( null != selectedAlert )
		{
			prepareContextMenu( );
		}
	}

	@Override
	public
	void onScrollSettled( final
	                      android.widget.ScrollView view )
	{
		Log2.root.debug(
				"scrollFinished; " + scrollView.getScrollY( ) + " -- " + scrollThreshold
		);

		// With baseScroll 300, settling at 250 fades the details out.
		if ( scrollView.getScrollY( ) < baseScroll )
		{
			Log2.root.debug( "vanishing details" );
			doFadeOut( scrollView );
		}

		// Only when the fade-out above did not run; with baseScroll and threshold both 300, a
		// settle position from 300 up to 600 schedules the fade-in.
		else if ( scrollView.getScrollY( ) - baseScroll <= scrollThreshold )
		{
			// The fade-in runs 10 ms later on the scroll view's handler.
			scrollView.postDelayed(
					new Runnable( )
					{
						@Override
						public void run( )
						{
							doFadeIn( );
						}
					},
					1 * 10
			);
		}
	}

	// keeps the zoom between 6 and 13, otherwise loads the alerts of the visible region
	@Override	public void onCameraIdle( )
	{
		// -1 means the zoom is already inside the range. A zoom of 14.2 animates to 13, and the
		// load happens on the idle event that follows the animation.
		int zoomChange = -1;
		if ( mapController.getCameraPosition( ).zoom > 13 )
		{
			zoomChange = 13;

		}
		else
		{
			if ( mapController.getCameraPosition( ).zoom < 6 )
			{
				zoomChange = 6;
			}
		}

		if ( zoomChange >= 0 )
		{
			mapController.animateCamera( CameraUpdateFactory.zoomTo( zoomChange ) );
		}
		else
		{
			final LatLngBounds bounds = mapController.getProjection( ).getVisibleRegion( ).latLngBounds;

			if ( null != pendingLoad )
			{
				// cancel(true) may interrupt the earlier load; the reference is cleared before a
				// new load is submitted.
				pendingLoad.cancel( true );
				pendingLoad = null;
			}

			progressBar.setVisibility( View.VISIBLE );
			progressBackground.setVisibility( View.VISIBLE );

			// reuse a cached request for these bounds if there is one
			Request boundsTask;
			// Locking on the task class makes the lookup and insert one step, so two callers
			// cannot cache different tasks under the same key.
			synchronized ( AlertIdsInBoundsTask.class )
			{
				final String key = Request.createKey( AlertIdsInBoundsTask.class, bounds, null );
				boundsTask = (AlertIdsInBoundsTask) Request.getCached( key );
				if ( null == boundsTask )
				{
					boundsTask = new AlertIdsInBoundsTask( this, bounds, null );
					Request.putCached( key, boundsTask );
				}
			}
			final AlertsCallback boundsCallback = new AlertsCallback(  this );
			// The returned Future is kept so the next camera idle can cancel this load.
			pendingLoad = taskRunner.submitWithHandler( boundsTask, boundsTask.ttl, boundsCallback );
		}

	}

	// shows the alerts whose areas contain the tapped point
	@Override
	public void onMapClick( final LatLng point )
	{
		// showAlerts does nothing for a null or empty id array.
		showAlerts( warningMapView.getAlertIdsAt( point ) );
	}

	// shows every alert the marker belongs to, plus the alerts whose areas contain its position
	@Override
	public boolean onMarkerClick( final Marker marker )
	{
		final ArrayList<String> alertIds = new ArrayList<>( 5 );
		// shapesByAlert maps alert ids to lists of map objects; each alert whose list holds this
		// marker is added. An id can also appear again from the position lookup below.
		for ( final Object object : warningMapView.shapesByAlert.entrySet( ) )
		{
			final Map.Entry entry = (Map.Entry) object;
			// contains uses Marker.equals
			if ( ( (List) entry.getValue( ) ).contains( marker ) )
			{
				alertIds.add( (String) entry.getKey( ) );
			}
		}
		alertIds.addAll( Arrays.asList( warningMapView.getAlertIdsAt( marker.getPosition( ) ) ) );
		showAlerts( alertIds.toArray( new String[ alertIds.size( ) ] ) );
		// The click is always consumed, even when no alert was found.
		return true;
	}

	@Override
	public
	void onScrolled( final
	                 int l, final
	                 int t, final
	                 int oldl,
	                 final
	                 int oldt )
	{
		Log2.root.verbose(
				"scrollChanged to " + l + ", " + t + " from " + oldl + ", " + oldt
		);

		// reverseAnimate returns the animation to keep; storing it lets the next call see the running
		// one.
		coverAnimation = AlertDetailFragment.reverseAnimate(
				t, oldt, expandedScroll, mapCover, coverAnimation
		);

		statusIndicatorGrid.onScrollChanged( l, t, oldl, oldt );

		// Hidden at the top, or when more than 10 dp from the bottom; at a density of 2, that is
		// 20 px.
		final
		boolean
				hide =
				( t <= 0 ) || ! scrollView.isAtBottom(
						(int) android.util.TypedValue.applyDimension(
								android.util.TypedValue.COMPLEX_UNIT_DIP, 10,
								getResources( ).getDisplayMetrics( )
						)
				);

		// wire sets actionMenu before onCreate makes its first onScrolled call.
		if ( null != actionMenu )
		{
			actionMenu.setVisibility( hide ? View.INVISIBLE : View.VISIBLE );
		}
		else
		{
			Log2.root.error( "onScrollChanged: no actionMenu" );
		}

	}

	@SuppressLint( "MissingPermission" )
	public
	void setUpMap( )
	{
		// Without a map the whole setup is skipped; onResume calls this method again.
		if ( null != mapController )
		{
			final boolean
					hasLocationProvider =
					DeviceInfo.isLocationEnabled( this );
			final boolean
					isPermitted =
					DeviceInfo.hasCoarseAndFineLocation( this );
			// The location layer is turned on only when location is enabled and both location
			// permissions are granted.
			if ( hasLocationProvider && isPermitted )
			{
				try
				{
					mapController.setMyLocationEnabled( hasLocationProvider );
				}
				catch ( final SecurityException ignored )
				{
					// If the permission check passes but the map still refuses, the location layer
					// stays off.
					mapController.setMyLocationEnabled( false );
				}
			}
			final UiSettings settings = mapController.getUiSettings( );
			settings.setMyLocationButtonEnabled( hasLocationProvider && isPermitted );
			settings.setTiltGesturesEnabled( true );
			settings.setRotateGesturesEnabled( true );
			settings.setMapToolbarEnabled( false );
			settings.setZoomGesturesEnabled( true );

			// Paired with setOnCameraIdleListener( null ) in onPause and ( this ) in onResume.
			mapController.setOnCameraIdleListener( this );
			mapController.setOnMapClickListener( this );
			mapController.setOnMarkerClickListener( this );

			// The camera moves only when coordinates came with the intent, and it moves without
			// animation.
			if ( null != initialCoords )
			{
				mapController.moveCamera( CameraUpdateFactory.newLatLngZoom( initialCoords, initialZoom ) );
			}

			// Called directly so the alerts for the current view load without waiting for a camera
			// event.
			onCameraIdle( );
		}
	}

	private
	void wire( final Bundle state )
	{
		final Toolbar toolbar = (Toolbar) findViewById( R.id.toolbar );
		setSupportActionBar( toolbar );

		final ActionBar actionBar = getSupportActionBar( );
		if ( null != actionBar )
		{
			actionBar.setDisplayShowHomeEnabled( true );
			actionBar.setDisplayHomeAsUpEnabled( true );
			actionBar.setDisplayShowTitleEnabled( true );
			actionBar.setHomeButtonEnabled( true );
		}

		// This is the window's root view, not the content frame, so views outside the content
		// layout can be found from it.
		rootView = (ViewGroup) findViewById( android.R.id.content ).getRootView( );
		mapCover = rootView.findViewById( R.id.map_cover );
		backgroundMap = findViewById( R.id.background_map );
		progressBackground = findViewById( R.id.progress_bg );
		progressBar = findViewById( R.id.progress_bar );
		scrollView = (ExtScrollView) findViewById( R.id.scroll );
		placeDetailsView = (PlaceDetailsView) rootView.findViewById( R.id.place_details_view );

		warningMapView = (WarningMapView) findViewById( R.id.warning_map );
		// The saved state is forwarded to the map view, which needs it for its own creation.
		warningMapView.onCreate( state );


		warningMapView.setOnMapReadyCallback(
				new WarningMapCallback( this )
		);

		actionMenu = (ContextMenuView) rootView.findViewById( R.id.actionmenu );
		statusIndicatorGrid = (StatusIndicatorGridView) placeDetailsView.findViewById( R.id
				.status_indicator_icon_grid );

		// This activity handles selection, clicks, scrolling and grid item clicks itself; the
		// fields above must be set before these listeners fire.
		placeDetailsView.setOnItemSelectedListener( this );
		scrollView.setOnClickListener( this );
		scrollView.setOnScrollChangedListener( this );
		statusIndicatorGrid.setOnItemClickListener( this );
		actionMenu.setOnClickListener( this );
	}

	private
	void handleArguments( )
	{
		final Bundle args = getIntent( ).getExtras( );
		Log2.root.debug( "got intent bundle: %s", args );
		if ( null != args )
		{
			initialCoords = args.getParcelable( "coords" );
			// When "zoom" is missing, the default of 10 stays.
			initialZoom = args.getInt( "zoom", initialZoom );
			Log2.root.debug( "using center " + initialCoords + " and zoom " + initialZoom );
		}
	}


	@Override
	public
	boolean
	onCreateOptionsMenu( final
	                     Menu menu )
	{
		getMenuInflater( ).inflate(
				R.menu.warningmap,
				menu
		);
		return super.onCreateOptionsMenu( menu );
	}

	@Override
	public
	void onDestroy( )
	{
		Log2.root.debug( "onDestroy" );
		super.onDestroy( );
		// The map view is destroyed before the task runner closes, which ends any queued requests.
		warningMapView.mapView.onDestroy( );
		taskRunner.close( );
	}

	@Override
	public
	void onStart( )
	{
		super.onStart( );
		warningMapView.mapView.onStart( );
	}

	@Override
	public
	void onStop( )
	{
		super.onStop( );
		warningMapView.mapView.onStop( );
	}

	@Override
	public
	void onItemClick( final
	                  AdapterView<?> parent, final View itemView, final int position, final long id )
	{
		Log2.root.debug( "onItemClick: %s", position );
		final int scroll;
		// With baseScroll 300, a scroll of 500 moves back down to 300, while a scroll of 300 moves
		// up to topScroll.
		if ( scrollView.getScrollY( ) > baseScroll )
		{
			Log2.root.debug(
					"onItemClick: current scroll > base scroll; " + scrollView.getScrollY( ) + " >= " + baseScroll + "; " +
							"scrolling down details"
			);
			scroll = baseScroll;
		}
		else
		{
			Log2.root.debug("onItemClick: scrolling to top" );
			scroll = topScroll;
		}

		scrollView.smoothScrollTo( 0, scroll );

		// The fade-in runs 200 ms later, after the smooth scroll has started.
		scrollView.postDelayed(
				new Runnable( )
				{
					@Override
					public void run( )
					{
						doFadeIn( );
					}
				},
				200
		);
	}

	/**
	 * Handles {@code onClick} events for {@link #actionMenu}.
	 * <p>
	 *
	 * @param view the clicked {@link View}.
	 */
	@Override
	public
	void onClick( final
	              View view )
	{
		Log2.root.debug( "onClick: %s", view );
		if ( view == actionMenu )
		{
			Log2.root.debug( "action menu clicked" );
			// There are three cases. An unread, acknowledgeable alert sends an acknowledge
			// request; a read one scrolls the panel back to baseScroll; any other alert opens the
			// share chooser.
			if ( null != selectedAlert && selectedAlert.isAcknowledgeable( ) )
			{
				if ( ! selectedAlert.isRead( ) )
				{
					Log2.root.debug( "acknowledgeMessageAction" );
					if ( null != selectedAlert )
					{
						if ( null == selectedAlert.getIncident( ) )
						{
							// Acknowledging needs the incident id, so an alert without one throws
							// instead of sending a request.
							throw new RuntimeException( "alert without incident" );
						}
						Request
								ackRequest =
								AlertRequests.acknowledge(
										WarningMapActivity.this, selectedAlert.getProviderId( ), selectedAlert
												.getIncident( ), selectedAlert.getId( )
								);
						// This Future is not stored in pendingLoad, so camera idle events do not
						// cancel the acknowledge request.
						taskRunner.submitWithHandler(
								ackRequest,
								ackRequest.ttl,
								new AcknowledgeCallback( this )
						);
					}
				}
				else
				{
					scrollView.smoothScrollTo( 0, baseScroll );
				}
			}
			else
			{
				Log2.root.debug("shareMessageAction" );
				if ( null != selectedAlert )
				{
					AlertDetailFragment.createShareIntent( this, selectedAlert ).startChooser( );
				}
			}
		}
	}

	@Override
	public
	boolean onOptionsItemSelected( final
	                         MenuItem item )
	{
		Log2.root.debug( "onOptionsItemSelected: %s", item );
		// Handle item selection
		if ( item.getItemId( ) == R.id.action_cancel )
		{
			finish( );
			return true;
		}
		if ( item.getItemId( ) == android.R.id.home )
		{
			finish( );
			return true;
		}
		return super.onOptionsItemSelected( item );
	}

	@Override
	public
	void onLowMemory( )
	{
		Log2.root.debug( "onLowMemory" );
		super.onLowMemory( );
		warningMapView.onLowMemory( );
	}

	@Override
	public
	void onPause( )
	{
		super.onPause( );
		Log2.root.debug( "onPause" );
		warningMapView.mapView.onPause( );
		if ( null != mapController )
		{
			// Detaching the listener stops bounds loads from starting while the activity is
			// paused.
			mapController.setOnCameraIdleListener( null );
		}
	}

	@Override
	public
	void onResume( )
	{
		super.onResume( );

		// setUpMap already registers the camera idle listener when the map exists; the check below
		// does the same again.
		setUpMap( );

		Log2.root.debug( "onResume" );
		warningMapView.mapView.onResume( );
		ProfileManager.getInstance( this ).loadDevice( );

		// Each resume clears the shown warnings and returns the panel to its resting offset with
		// the map in front.
		placeDetailsView.setWarnings( null );
		scrollView.scrollTo( 0, baseScroll );
		backgroundMap.bringToFront( );
		warningMapView.mapInteractive = true;

		if ( mapController != null )
		{
			mapController.setOnCameraIdleListener( this );
		}
	}

	@Override
	public
	void onSaveInstanceState( final
	                          Bundle outState )
	{
		super.onSaveInstanceState( outState );
		Log2.root.debug( "onSaveInstanceState" );
		warningMapView.mapView.onSaveInstanceState( outState );
	}

	public
	void showAlerts( final String[] alertIds )
	{
		// Null or empty ids and a missing details view return silently with no callback.
		if ( null != alertIds && alertIds.length > 0 && null != placeDetailsView )
		{
			final ContentManager contentManager = ContentManager.getInstance( this );

			CompletionHandler<Alert[]> callback = new CompletionHandler<Alert[]>( )
			{
				@Override
				public
				void onSuccess2( final
				                 Alert[] result )
				{
					Log2.root.debug( "showAlerts.onSuccess " + Arrays.toString( result ) + " )" );
					// Collections.reverseOrder needs Alert to be Comparable; the alerts are shown
					// in reverse of their natural order.
					Arrays.sort( result, Collections.reverseOrder( ) );
					placeDetailsView.setWarnings( result );
					// After the warnings are set, the panel returns to baseScroll and fades in.
					scrollView.scrollTo( 0, baseScroll );
					doFadeIn( );
				}

				@Override
				public
				void onFailure2( final
				                 Alert[] result, final
				                 Throwable t )
				{
					Log2.root.errorWithException(
							t, "showAlerts: could not get alerts for ids %s",
							Arrays.toString( alertIds )
					);
				}

			};

			Log2.root.debug( "getAlertIds( " + Arrays.toString( alertIds ) + " )" );
			new AlertDetailsLoader( contentManager, callback, alertIds ).execute( );
		}
	}

	private
	void doFadeIn( )
	{
		doFade( scrollView, false );
	}

	private
	void doFadeOut( final View v )
	{
		doFade( v, true );
	}

	// animate view `v`; fadeOut true = fade to transparent, false = fade to opaque
	private
	void doFade( final View v, final boolean fadeOut )
	{
		// Any running animation in the same direction is cancelled before it is replaced.
		AlphaAnimation animation = fadeOut ? detailsFadeOut : detailsFadeIn;
		if ( null != animation )
		{
			animation.cancel( );
		}
		animation = new AlphaAnimation( fadeOut ? 1 : 0, fadeOut ? 0 : 1 );
		// Only the fade-in keeps its final alpha; a fade-out does not hold its end state, so the
		// view's alpha returns once it finishes and onAnimationEnd puts the map in front.
		animation.setFillAfter( fadeOut ? false : true );
		animation.setDuration( 500 );
		v.startAnimation( animation );
		animation.setAnimationListener( this );
		if ( fadeOut )
		{
			detailsFadeOut = animation;
		}
		else
		{
			detailsFadeIn = animation;
		}
	}

	public
	void prepareContextMenu( )
	{
		if ( null != selectedAlert && selectedAlert.isAcknowledgeable( ) )
		{
			boolean isRead = selectedAlert.isRead( );
			Log2.root.debug("prepareContextMenuAcknowledge" );
			if ( isRead )
			{
				// For a read alert, -1 is passed in place of a drawable id, together with the
				// acknowledged text.
				actionMenu.bindContent(
						-1, R.string.acknowledged_message
				);
			}
			else
			{
				actionMenu.bindContent(
						R.drawable.icn_context_menu_acknowledge, R.string.acknowledge_message
				);
			}
		}
		else
		{
			Log2.root.debug( "prepareContextMenuShare" );
			actionMenu.bindContent(
					R.drawable.icn_context_menu_androidshare, R.string.share_message
			);
		}
	}

	/**
	 * Triggers actions after an animation finishes:
	 * <ul>
	 *     <li>after fading out the details, bring the map to the front, clear the warnings and enable the scroll view</li>
	 *     <li>otherwise bring the scroll view and the action menu to the front</li>
	 * </ul>
	 *
	 * @param animation the animation
	 */
	@Override	public void onAnimationEnd( final Animation animation )
	{
		Log2.root.debug( "animation end" );
		// Only the current detailsFadeOut counts as a fade-out; every other animation, including
		// the map cover's, takes the else branch.
		if ( detailsFadeOut == animation )
		{
			backgroundMap.bringToFront( );
			placeDetailsView.setWarnings( null );
			scrollView.setEnabled( true );
		}
		else
		{
			scrollView.bringToFront( );
			actionMenu.bringToFront( );
		}
	}

	@Override	public void onAnimationRepeat( final Animation animation ){ }

	@Override	public void onAnimationStart( final Animation animation )
	{
		Log2.root.debug("animation start");
		scrollView.bringToFront( );
		// The scroll view is disabled during a fade-out and re-enabled in onAnimationEnd.
		if ( detailsFadeOut == animation ){scrollView.setEnabled( false );}
	}

}
