/*
 * Shows one alert in detail, either over a map of its geometry or over a topic background image,
 * with a scrollable details panel and an action menu. onCreate reads the coordinates, zoom and ids
 * from the intent extras, starts the topic description request and the alert fetch, and waits for
 * the first layout that has a nonzero height. From that height it derives the scroll offsets and
 * map height that updateViews, onItemClick, onScrolled and onScrollSettled share. updateViews runs
 * after that layout and on each resume, and chooses the map or the background image depending on
 * whether the alert has a geometry. The MapView is driven by forwarding the activity lifecycle
 * calls to warningMap.mapView.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.log.Log2;

import android.content.res.Resources;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.fetch.AlertRequests;
import app.fetch.BackgroundImageTask;
import app.fetch.OperationManager;
import app.fetch.Request;
import app.fetch.TopicDescriptionTask;
import app.support.DeviceInfo;
import app.ui.detail.AlertDetailsCallback;
import app.ui.detail.AlertDetailsRunnable;
import app.ui.detail.AlertDetailsScrollRunnable;
import app.ui.detail.AlertReadCallback;
import app.ui.detail.MapReadyCallback;
import app.ui.detail.TopicBackgroundCallback;
import app.ui.detail.TopicDescriptionCallback;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.ui.views.ContextMenuView;
import de.fraunhofer.fokus.android.telderio.ui.views.ExtScrollView;
import de.fraunhofer.fokus.android.telderio.ui.views.PlaceDetailsView;
import de.fraunhofer.fokus.android.telderio.ui.views.StatusIndicatorGridView;
import de.fraunhofer.fokus.android.telderio.ui.views.WarningMapView;

import java.util.Arrays;

/**
 * Acts as its own listener for scroll changes, the action menu click and taps on the status
 * indicator grid, so all scroll handling reads the same public fields.
 */
public final class AlertDetailsActivity extends AppCompatActivity implements ExtScrollView.ScrollListener,
        View.OnClickListener, AdapterView.OnItemClickListener {

    public GoogleMap map;
    public Alert alert;
    /**
     * The default of 10 lasts only until onCreate, because getInt returns 0 when the zoom extra is
     * absent.
     */
    public int zoom = 10;
    public LatLng center;
    public String topicId = null, providerId = null, token = null;
    public View rootView, mapCover, backgroundImageContainer, placeHolder;
    public LinearLayout warningOverview;
    public PlaceDetailsView placeDetailsView;
    public ContextMenuView actionMenu;
    public ImageView backgroundImage;
    public WarningMapView warningMap;
    public ExtScrollView scrollView;
    /**
     * Pixel offsets derived from the visible height in the first global layout, and 0 until then;
     * updateViews zeroes baseScroll and topMargin for alerts without geometry.
     */
    public int bottomScroll, mapHeight, baseScroll, topMargin;
    /**
     * Kept between onScrolled calls so that reverseAnimate receives the animation it returned on
     * the previous call.
     */
    public AlphaAnimation alphaAnimation;
    /**
     * Owns the background requests of this screen and is closed in onDestroy.
     */
    public OperationManager requestManager;

    public static final int DEFAULT_VALUE = 0;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alertdetails);
        final Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        }

        rootView = findViewById(android.R.id.content).getRootView();
        scrollView = findViewById(R.id.scroll);
        placeDetailsView = rootView.findViewById(R.id.place_details_view);
        mapCover = rootView.findViewById(R.id.map_cover);
        backgroundImageContainer = findViewById(R.id.background_image_container);
        backgroundImage = findViewById(R.id.background_image);
        warningMap = findViewById(R.id.background_map);
        warningOverview = findViewById(R.id.warning_overview);
        placeHolder = findViewById(R.id.place_holder);
        // MapView requires its onCreate before any other lifecycle call, so it is forwarded here
        // with the saved state.
        warningMap.onCreate(savedInstanceState);
        warningMap.setOnMapReadyCallback(new MapReadyCallback(0,this));
        actionMenu = rootView.findViewById(R.id.actionmenu);

        placeDetailsView.<StatusIndicatorGridView>findViewById(R.id.status_indicator_icon_grid).setOnItemClickListener(this);
        actionMenu.setOnClickListener(this);

        scrollView.setOnScrollChangedListener(this);

        // Requires the extras bundle and the alertid extra, because both are dereferenced without
        // a check.
        final Bundle extras = getIntent().getExtras();
        center = extras.getParcelable("coords");
        zoom = extras.getInt("zoom");
        Object[] objArr = new Object[]{ center, zoom };
        Log2.root.debug("using center %s and zoom %d", objArr);

        topicId = extras.getString("topicid");
        providerId = extras.getString("providerid");
        token = extras.getString("token");
        final String alertId = extras.getString("alertid");

        // The manager must exist before the request submissions at the end of onCreate.
        requestManager = OperationManager.createAnonymous();

        // Does nothing while map is still null.
        initializeMapIfNeeded();
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public final void onGlobalLayout() {
                Object[] objArr = new Object[0];
                Log2.root.debug("onGlobalLayout", objArr);
                final int visibleHeight = PagerFragment.getVisibleHeight(AlertDetailsActivity.this, rootView);
                Object[] objArr2 = new Object[]{ visibleHeight };
                Log2.root.debug("onGlobalLayout: got visible height %d", objArr2);
                // A zero height means the layout is not ready yet, so the listener stays
                // registered and tries again on the next layout pass.
                if (visibleHeight != 0) {
                    final AlertDetailsActivity detailsActivity = AlertDetailsActivity.this;
                    // scroll positions and map height relative to the visible height
                    detailsActivity.baseScroll = (int) ((float) visibleHeight * 0.15f);
                    detailsActivity.topMargin = detailsActivity.baseScroll;
                    detailsActivity.mapHeight = (int) ((float) visibleHeight * 0.75f);
                    Object[] objArr3 = new Object[]{ warningOverview.getHeight() };
                    Log2.root.debug("got warning view height %d", objArr3);
                    final View placeHolder1 = placeHolder;
                    int placeHolderHeight = (int)(visibleHeight - warningOverview.getHeight());
                    ViewGroup.LayoutParams layoutParams = placeHolder1.getLayoutParams();
                    layoutParams.height = placeHolderHeight;
                    placeHolder1.setLayoutParams(layoutParams);

                    detailsActivity.bottomScroll = (int) (visibleHeight * 0.6);
                    // Removed after the first nonzero height so that the sizes are computed only
                    // once; updateViews then runs with those sizes in place.
                    rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    updateViews();
                }
            }
        });

        TopicDescriptionTask descriptionTask = TopicDescriptionTask.getInstance(this, topicId, providerId, token);
        // Long.MAX_VALUE fills the argument that the acknowledge request fills with its ttl.
        requestManager.submitWithHandler(descriptionTask, Long.MAX_VALUE, new TopicDescriptionCallback(this));
        ContentManager.getInstance(this).getAlert(alertId.toString(), new AlertDetailsCallback(this, alertId));
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Forwards destruction to the MapView, then closes the request manager so it ends its
        // requests together with the activity.
        warningMap.mapView.onDestroy();
        requestManager.close();
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        warningMap.onLowMemory();
    }

    @Override
    public final void onPause() {
        super.onPause();
        WarningMapView view = warningMap;
        Object[] objArr = new Object[0];
        Log2.root.debug("onPause", objArr);
        view.mapView.onPause();
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        WarningMapView view = warningMap;
        Object[] objArr = new Object[0];
        Log2.root.debug("onSaveInstanceState", objArr);
        view.mapView.onSaveInstanceState(outState);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Reapplies the map settings and the camera in case the map became available while the
        // activity was paused.
        initializeMapIfNeeded();
        WarningMapView view = warningMap;
        Object[] objArr = new Object[0];
        Log2.root.debug("onResume", objArr);
        view.mapView.onResume();
        if (alert != null) {
            Alert[] alerts = new Alert[]{ alert };
            placeDetailsView.setWarnings(alerts);
        }
        // Each resume starts at the top with the map not interactive, and updateViews then posts
        // its own scroll runnable.
        scrollView.scrollTo(0, 0);
        warningMap.mapInteractive = false;
        updateViews();
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {

        if (item.getItemId() == R.id.action_cancel) {
            finish();
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the visible state from alert. It hides the details, the map and the background
     * while the alert is null, shows the map when the alert has geometry, and otherwise shows the
     * topic background image.
     */
    public final void updateViews() {
        Object[] objArr = new Object[]{ alert };
        Log2.root.debug("updateViews for alert %s", objArr);
        if (alert != null) {
            Alert[] alerts = new Alert[]{ alert };
            placeDetailsView.setWarnings(alerts);
            // 0, 4 and 8 are View.VISIBLE, INVISIBLE and GONE.
            placeDetailsView.setVisibility(0);
            if (alert.getGeometry() != null) {
                Log2.root.debug("updateViews: alert has geometry");
                warningMap.setVisibility(0);
                WarningMapView.WarningAdapter warningAdapter = warningMap.getAdapter();
                // Clears warningIds and swaps the warning list only when it differs, so an
                // unchanged alert does not notify the adapter again.
                warningAdapter.warningIds = null;
                if (!Arrays.equals(warningAdapter.warnings, alerts)) {
                    warningAdapter.warnings = alerts;
                    warningAdapter.notifyDataSetChanged();
                }
                try {
                    if (map != null) {
                        LatLngBounds bounds = Alert.getBounds(Arrays.asList(alerts));
                        if (bounds == null) {
                            throw new NullPointerException("bounds must not be null");
                        }
                        // Fits the alert bounds with 20 px padding. Before the map has a size,
                        // this throws the IllegalStateException caught below, and the camera then
                        // stays where it was.
                        map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                    }
                } catch (IllegalStateException e) {
                    Object[] objArr3 = new Object[0];
                    Log2.root.warnWithException(e, "map not yet layouted", objArr3);
                }
                backgroundImageContainer.setVisibility(8);
            } else {
                Log2.root.debug("updateViews: alert has no geometry");
                // Without a map the details start flush at the top, so both offsets drop to 0 and
                // the placeholder is sized to the background image instead.
                baseScroll = 0;
                topMargin = 0;
                adaptPlaceHolderHeight();
                BackgroundImageTask backgroundImageTask = BackgroundImageTask.getInstance(this, topicId, providerId, token);
                requestManager.submitWithHandler(backgroundImageTask, Long.MAX_VALUE, new TopicBackgroundCallback(this));
                warningMap.setVisibility(8);
                backgroundImageContainer.setVisibility(0);
            }
        } else {
            placeDetailsView.setVisibility(4);
            warningMap.setVisibility(4);
            backgroundImageContainer.setVisibility(4);
        }
        Object[] objArr2 = new Object[0];
        Log2.root.debug("updateViews: scrolling down", objArr2);
        // Posted rather than run directly, so it executes after the visibility and size changes
        // above have been laid out.
        scrollView.post(new AlertDetailsRunnable(this, 0));
    }

    /**
     * Applies the map settings only once map has been set. It turns on the my-location layer only
     * when location is enabled and both location permissions are granted, and a SecurityException
     * falls back to turning it off. Zoom, tilt and rotation gestures and the zoom controls are
     * turned off, and the camera jumps without animation to center at zoom when a center was
     * passed.
     */
    public final void initializeMapIfNeeded() {
        if (map != null) {
            boolean isLocationEnabled = DeviceInfo.isLocationEnabled(this);
            boolean hasCoarseAndFineLocation = DeviceInfo.hasCoarseAndFineLocation(this);
            try {
                map.setMyLocationEnabled(isLocationEnabled && hasCoarseAndFineLocation);
            } catch (SecurityException e) {
                Object[] objArr = new Object[0];
                Log2.root.warnWithException(e, "initializeMapIfNeeded: exception after checking location permissions", objArr);
                map.setMyLocationEnabled(false);
            }

            final UiSettings mapSettings = map.getUiSettings();
            mapSettings.setMyLocationButtonEnabled(false);
            mapSettings.setZoomGesturesEnabled(false);
            mapSettings.setTiltGesturesEnabled(false);
            mapSettings.setZoomControlsEnabled(false);
            mapSettings.setRotateGesturesEnabled(false);
            if (center != null) {
                map.moveCamera(CameraUpdateFactory.newLatLngZoom(center, zoom));
            }
        }
    }

    /**
     * Example: a 600 px container, a 48 px status indicator and a 16 px margin give 600 - 24 - 16
     * = 560 px. The indicator size is truncated to int before it is halved, and the float margin
     * is subtracted and then narrowed back to int.
     */
    public final void adaptPlaceHolderHeight() {
        if (placeHolder != null && backgroundImageContainer != null) {
            ViewGroup.LayoutParams layoutParams = placeHolder.getLayoutParams();
            Resources resources = getResources();

            // height: background image container
            layoutParams.height = backgroundImageContainer.getHeight();
            // reduce by half the status icon size
            layoutParams.height -= (int)resources.getDimension(R.dimen.status_indicator_size)/2;
            // reduce with app vertical margin
            layoutParams.height -= resources.getDimension(R.dimen.activity_vertical_margin);

            placeHolder.setLayoutParams(layoutParams);
            Object[] objArr = new Object[]{ layoutParams.height };
            Log2.root.debug("adaptPlaceHolder: new place holder height %d", objArr);
        }
    }

    @Override
    public void onClick(final View view) {
        Alert alert1 = alert;
        if (view == actionMenu) {
            Object[] objArr = new Object[0];
            Log2.root.debug("onClick: action menu clicked", objArr);
            // Uses the same three cases as updateActionMenu. An acknowledged alert scrolls the
            // details back to baseScroll, an unread one sends an acknowledge request, and a
            // non-acknowledgeable alert opens the share chooser.
            if (alert1 != null && alert1.isAcknowledgeable()) {
                if (alert1.isRead()) {
                    scrollView.smoothScrollTo(0, baseScroll);
                } else if (alert != null) {
                    Alert alert2 = alert;
                    if (alert2.getIncident() != null) {
                        Request ackRequest = AlertRequests.acknowledge(this, alert2.getProviderId(), alert2.getIncident(), alert2.getId());
                        // Uses the request's own ttl, and AlertReadCallback receives the alert
                        // that was acknowledged.
                        requestManager.submitWithHandler(ackRequest, ackRequest.ttl, new AlertReadCallback(this, alert2));
                    } else throw new RuntimeException("alert without incident");
                }
            } else if (alert1 != null) {
                AlertDetailFragment.createShareIntent(this, alert1).startChooser();
            }
        }
    }

    /**
     * Chooses the menu icon and text from the alert state: no icon (-1) with the acknowledged text
     * once read, the acknowledge icon while unread, and the share icon when the alert is null or
     * not acknowledgeable.
     */
    public static void updateActionMenu(AlertDetailsActivity detailsActivity) {
        Alert alert = detailsActivity.alert;
        if (alert != null && alert.isAcknowledgeable()) {
            if (alert.isRead()) {
                detailsActivity.actionMenu.bindContent(-1, R.string.acknowledged_message);
            } else {
                detailsActivity.actionMenu.bindContent(R.drawable.icn_context_menu_acknowledge, R.string.acknowledge_message);
            }
        } else {
            detailsActivity.actionMenu.bindContent(R.drawable.icn_context_menu_androidshare, R.string.share_message);
        }
    }

    @Override
    public final void onItemClick(final AdapterView<?> adapterView, final View view, final int pos, final long id) {
        // Toggles between the two stops. With baseScroll 300 and bottomScroll 1200, a position of
        // 1200 goes back to 300, and 300 itself is not greater, so it goes to 1200.
        if (scrollView.getScrollY() > baseScroll) {
            Object[] objArr = new Object[0];
            Log2.root.debug("onItemClick: current scroll > baseScroll; " + (scrollView.getScrollY() + " >= " + baseScroll) + "; scrolling down details", objArr);
            scrollView.smoothScrollTo(0, baseScroll);
        } else {
            Object[] objArr = new Object[0];
            Log2.root.debug("onItemClick: scrolling to top", objArr);
            scrollView.smoothScrollTo(0, bottomScroll);
        }
        // Runs 200 ms later, while the smooth scroll is still in progress.
        scrollView.postDelayed(new AlertDetailsRunnable(this, 1), 200);
    }

    @Override
    public final void onScrolled(final int left, final int top, final int oldLeft, final int oldTop) {
        // Fades the map cover based on the old and new top offsets relative to mapHeight.
        alphaAnimation = AlertDetailFragment.reverseAnimate(top, oldTop, mapHeight, mapCover, alphaAnimation);

        if (actionMenu != null) {
            boolean v = false;
            if (top > 0) {
                // The menu shows only once scrolled off
                // the top and within 10 dp of the bottom.
                v = scrollView.isAtBottom((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
            }
            // INVISIBLE keeps the menu's space in the layout, so hiding it does not change the
            // scroll range.
            actionMenu.setVisibility(v ? 0 : 4);
            return;
        }
        Object[] objArr = new Object[0];
        Log2.root.error("onScrollChanged: no actionMenu", objArr);
    }

    @Override
    public final void onScrollSettled(ScrollView view) {
        Object[] objArr = new Object[0];
        Log2.root.debug("onScrollFinished", objArr);

        int currentScroll = scrollView.getScrollY();
        // Every assignment in this class keeps baseScroll and topMargin equal, so the threshold is
        // 0 and the runnable is posted only when scrolling settles at the very top.
        int threshold = baseScroll - topMargin;

        if (currentScroll <= threshold) {
            scrollView.postDelayed(new AlertDetailsScrollRunnable(this, 0), 10);
        }
    }
}
