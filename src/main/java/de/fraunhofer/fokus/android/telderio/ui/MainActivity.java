/*
 * Hosts the main alert screen: a view pager with one page per subscription (an optional topic page
 * first, then the guardian angel, then places), a row of indicator dots kept in step with it, and
 * a settings drawer. onCreate wires these views together. onStart adds the splash fragment and may
 * launch the guide. onResume loads the device, requests the push token, registers the profile
 * receiver and submits a content sync with a callback that receives the current intent.
 * prepareForDisplay turns a notification payload or an app link into a selected page, while
 * preparePages rebuilds pages and dots whenever the held device changes; the boolean flags carry
 * state between these lifecycle steps.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.log.Log2;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.firebase.messaging.FirebaseMessaging;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;
import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.gcm.GCMPayload;
import de.fraunhofer.fokus.android.telderio.gcm.Kwrn;
import de.fraunhofer.fokus.android.telderio.geo.GeoHash;
import de.fraunhofer.fokus.android.telderio.geo.GeoJson;
import de.fraunhofer.fokus.android.telderio.geo.GeoUtils;
import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.ui.views.DrawerSettingsView;
import de.fraunhofer.fokus.android.telderio.ui.views.ExtViewPager;
import de.fraunhofer.fokus.android.telderio.ui.views.PageIndicatorGridView;
import de.fraunhofer.fokus.android.util.JWTException;
import de.fraunhofer.fokus.android.views.AppRequirementsCardView;

import app.ui.detail.AlertPagerAdapter;
import app.ui.detail.ContentStartTask;
import app.ui.detail.ContentUpdateCallback;
import app.ui.detail.Dialogs;
import app.ui.detail.FinishClickListener;
import app.ui.detail.NotificationSettingsClickListener;
import app.ui.detail.PageHost;
import app.ui.detail.PushTokenHandler;
import detail.SplashController;

import app.task.FeatureToggles;

import app.fetch.ContentSyncer;
import app.fetch.InitialSyncTask;
import app.fetch.OperationManager;
import app.fetch.PlaceRequests;
import app.fetch.Request;
import fetch.TopicRequest;

import io.reactivex.Maybe;
import io.reactivex.schedulers.Schedulers;

import app.notification.NotificationRingerHelper;

import profile.ProfileManager;

import app.support.DeviceInfo;
import app.support.PermissionsManager;

import app.alert.JwtUtil;
import app.alert.NotificationHelper;
import app.alert.ResourceUtil;

import telderio.ui.views.PageIndicatorView;
import telderio.ui.views.SplashFragment;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements
        ActionBar.TabListener, ViewPager.OnPageChangeListener, AdapterView.OnItemClickListener,
        DrawerSettingsView.DrawerItemClickListener, DrawerLayout.DrawerListener, SplashController, PageHost {

    /**
     * Builds the pages from the device it holds; preparePages gives it a copy of the device, and
     * the activity reads fragments back from it by pager position.
     */
    public AlertPagerAdapter pagerAdapter;
    /**
     * The same view is also exposed as angelSettings; enableDrawerSettings switches its lists on
     * or off, and preparePages and prepareForDisplay hand it the device.
     */
    public DrawerSettingsView drawerSettings;
    /**
     * Shared singleton whose weak context reference is set to this activity in onCreate and again
     * in onResume, so permission results reach the current instance.
     */
    public PermissionsManager permissionHelper;
    public ActionBar actionBar;
    /**
     * Created in onCreate; onPostCreate and onConfigurationChanged sync it, and
     * onOptionsItemSelected lets it consume the home button first.
     */
    public DrawerToggle drawerToggle;
    public DrawerLayout drawerLayout;
    public ExtViewPager viewPager;

    // cached reference to the splash screen fragment after we created it
    public SplashFragment splashFragment;

    /**
     * Dot row that mirrors the pager: one dot per page, the selected dot follows onPageSelected,
     * and prepareForDisplay marks the dots of pages that have alerts.
     */
    public PageIndicatorGridView pageIndicator;
    public PageIndicatorGridView.DotAdapter pageIndicatorAdapter;

    /**
     * Created once in onCreate; onResume shows it only after a notification channel migration when
     * required settings are missing.
     */
    public BottomSheetDialog requirementsSheet;

    /**
     * Registered with the local broadcast manager in onResume and unregistered in onPause, so it
     * only receives while the activity is in the foreground.
     */
    public ProfileReceiver profileReceiver;
    /**
     * Shared operation manager that runs sync and subscription requests; this activity closes it
     * in onDestroy.
     */
    public OperationManager syncManager;

    public ProfileManager deviceStore;

    /**
     * Starts as null; while it is null prepareForDisplay and preparePages return early and
     * selectSubscription returns -1.
     */
    public Device device = null;

    /**
     * Per-instance flag, so the guide preference is read only on the first onStart of this
     * activity and not on every return from the background.
     */
    public boolean firstStart = true;
    /**
     * When true, onResume submits a full InitialSyncTask instead of the incremental ContentSyncer;
     * it is set by the guide result, by onNewIntent and from the Application's start flag.
     */
    public boolean appStart = true;
    /**
     * Set after the guide finishes; the next prepareForDisplay that has a device passes the device
     * to the drawer, opens the drawer and clears the flag.
     */
    public boolean needsRefresh = false;
    /**
     * Taken from the one-shot preference flag in onCreate; combined with a disabled guardian angel
     * it makes prepareForDisplay open the drawer once, and then it is cleared.
     */
    public boolean packageReplaced = false;
    /**
     * Copied from the Application in onCreate; when true, onResume checks the notification
     * requirements of the migrated channel.
     */
    public boolean channelMigrated = false;

    // the guardian angel's settings live in the drawer (used by the alert pages)
    public DrawerSettingsView angelSettings;
    public final Navigator navigator = new Navigator();

    /**
     * Wraps opening the drawer; GravityCompat.START targets the drawer on the leading edge, which
     * resolves to left or right depending on layout direction.
     */
    public final class Navigator {
        /** Shows the guardian angel settings, i.e. opens the drawer. */
        public void showGuardianAngel() {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Pass any configuration change to the drawer toggles
        drawerToggle.onConfigurationChanged(newConfig);
        // Syncing after the change has been passed on keeps the toggle's indicator matching
        // whether the drawer is open.
        drawerToggle.syncState();
    }

    @Override
    @SuppressLint("InlinedApi")
    public void onCreate(Bundle savedInstanceState) {

        // request support action bar window feature
        try {
            // Window features have to be requested before super.onCreate and setContentView
            // install the content; any failure is swallowed so that startup continues.
            getDelegate().requestWindowFeature(AppCompatDelegate.FEATURE_SUPPORT_ACTION_BAR);
        } catch (Exception ex) {
            // ignored
        }
        super.onCreate(savedInstanceState);
        Log2.root.debug("onCreate");

        // check licence time
        Date licenceEnd = DeviceInfo.getLicenceEndTime(this);
        // A null end time skips the check. The dialog cannot be cancelled, but the setup below
        // still runs; leaving the app happens through the Exit button's listener.
        if (licenceEnd != null && (licenceEnd.getTime() < System.currentTimeMillis())) {
            new AlertDialog.Builder(this)
                    .setMessage("The license of this App version has expired.")
                    .setTitle("License invalid")
                    .setCancelable(false)
                    .setPositiveButton("Exit", new FinishClickListener(this))
                    .create().show();
        }

        // prepare action bar
        actionBar = getSupportActionBar();
        // The action bar starts hidden, with no home or up display; a later call to
        // setupActionBar(true, ...) is what shows it.
        setupActionBar(false, false);

        setContentView(R.layout.activity_main);

        // load feature toggles once (normally done by the Application already)
        FeatureToggles.initialize(getApplicationContext());

        // using AlertPagerAdapter which expects a device instance
        pagerAdapter = new AlertPagerAdapter(getSupportFragmentManager(), this);

        // prepare drawer layout
        drawerLayout = (DrawerLayout) findViewById(R.id.activity_main_content);
        drawerToggle = new DrawerToggle(this, drawerLayout);
        // Added with addDrawerListener, so it stays attached when onStart registers the activity
        // itself through setDrawerListener.
        drawerLayout.addDrawerListener(drawerToggle);
        drawerSettings = (DrawerSettingsView) drawerLayout.findViewById(R.id.drawer_settings);
        // Both fields refer to one drawer view, so changes made through either one affect the same
        // settings UI.
        angelSettings = drawerSettings;

        // prepare view pager
        viewPager = (ExtViewPager) findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        // add one action bar tab per page
        for (int i = 0; i < pagerAdapter.getCount(); i++) {
            // Tabs carry no text; they only mirror the page count at creation, so onTabSelected
            // can map a tab position straight to a pager item.
            ActionBar.Tab tab = actionBar.newTab();
            tab.setTabListener(this);
            actionBar.addTab(tab);
        }

        // create adapter for indicator dots
        pageIndicator = (PageIndicatorGridView) findViewById(R.id.page_indicator_row);
        // DotAdapter is an inner class of the grid, so it is created through the grid instance it
        // belongs to.
        pageIndicatorAdapter = pageIndicator.new DotAdapter();
        pageIndicator.setAdapter(pageIndicatorAdapter);

        // provide indicator grid view and view pager to pager adapter
        pagerAdapter.indicatorGrid = pageIndicator;
        pagerAdapter.viewPager = viewPager;

        // activity will be informed about page changes
        viewPager.addOnPageChangeListener(this);

        // will have 'onItemClick' called when user clicks on an item in the drawer
        drawerSettings.setOnItemClickListener(this);
        drawerSettings.setActivity(this);
        // The drawer lists start disabled; handleTestAlert is where they are enabled again.
        enableDrawerSettings(false);

        // prepare alert for missing app requirements
        requirementsSheet = new BottomSheetDialog(this);
        requirementsSheet.setContentView(R.layout.bottom_sheet_app_requirements);

        // permissions helper keeps a weak reference to this activity
        permissionHelper = PermissionsManager.getInstance();
        // A weak reference lets the singleton reach the activity without keeping a destroyed
        // instance alive.
        permissionHelper.contextRef = new WeakReference<>(this);

        deviceStore = ProfileManager.getInstance(getApplicationContext());

        syncManager = OperationManager.getShared();

        // receiver for broadcasts from the profile service
        profileReceiver = new ProfileReceiver();

        // notification channels are created by the Application; result tells whether a channel has been migrated
        channelMigrated = de.fraunhofer.fokus.android.telderio.Application.channelMigrated;

        // check if package has been replaced on startup
        Log2.root.debug("checking package replaced flag");
        // The presence of the key, not its value, marks a package replacement. The key is removed
        // right away, so only the first activity creation after an update sees it, while the
        // packageReplaced field keeps it until prepareForDisplay consumes it.
        SharedPreferences featurePreferences = getSharedPreferences(
                "kwrn:pref:id:flags", MODE_PRIVATE);
        boolean replaced = featurePreferences.contains(
                "kwrn:pref:key:package:replaced");
        if (replaced) {
            Log2.root.debug("removing package replaced flag");
            SharedPreferences.Editor editor = featurePreferences.edit();
            editor.remove("kwrn:pref:key:package:replaced");
            editor.apply();
        }
        packageReplaced = replaced;
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Closes the shared manager after the activity has gone; no request is submitted from this
        // instance afterwards.
        syncManager.close();
    }

    @Override
    public void onDrawerClosed(View drawerView) {

        // Rebuilding the menu lets the options reflect the closed drawer; the null check covers
        // the case where the fragment for page 0 is not registered yet.
        invalidateOptionsMenu();
        PagerFragment pagerFragment =
                ((AlertPagerAdapter) viewPager.getAdapter()).getRegisteredFragment(0);
        if (pagerFragment != null)
            pagerFragment.invalidate();
    }

    @Override
    public void onDrawerOpened(View drawerView) {

        invalidateOptionsMenu();

        // ensure plugins are shown
        drawerSettings.setPlugins(FeatureToggles.getPlugins());

        PagerFragment pagerFragment =
                pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (pagerFragment instanceof AlertDetailFragment) {

            // scroll content of current pager fragment to top position
            final AlertDetailFragment alertDetailFragment = ((AlertDetailFragment) pagerFragment);
            // Resets the detail page to its top while the drawer covers it, so the page is shown
            // from the start once the drawer closes.
            alertDetailFragment.scrollView.scrollTo(0, 0);
        }
    }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int id, long position) {

        // Drawer item clicks are only logged here.
        Log2.root.debug("onItemClick(" + parent + ", " + view + ", " + id + ", " + position + " )");
    }

    @Override
    public final void onTabSelected(ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction ft) {
        // Tab positions equal pager positions because onCreate adds exactly one tab per page.
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public final void onTabUnselected(ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction ft) {
    }

    @Override
    public final void onTabReselected(ActionBar.Tab tab, androidx.fragment.app.FragmentTransaction ft) {
    }

    /**
     * Slide and state changes need no handling; drawer open and close events are enough for menu
     * and page updates.
     */
    @Override
    public final void onDrawerSlide(View drawerView, float offset) {
    }

    @Override
    public final void onDrawerStateChanged(int newState) {
    }

    /**
     * Only completed selections matter, and they are handled in onPageSelected.
     */
    @Override
    public final void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
    }

    /**
     * Determines whether the given intent carries a notification payload.
     */
    public static boolean hasNotificationExtra(Intent intent) {

        Log2.root.verbose("hasNotification (%s)", intent);

        // True only when the intent has the notification action and its extras hold a non-null
        // GCMPayload; a null intent, any other action or missing extras give false. Because
        // prepareForDisplay removes that extra, the same intent answers false afterwards.
        if (intent != null && "NotificationGenerator.NOTIFICATION".equals(intent.getAction())) {

            final Bundle extras = intent.getExtras();
            if (extras != null) {
                return (String) extras.get("GCMPayload") != null;
            }
        }

        return false;
    }

    /**
     * Analyze given intent and prepare app to display the contained data.
     *
     * @param intent a user intent
     */
    public final void prepareForDisplay(final Intent intent) {

        // Runs in stages: a notification payload selects a subscription page, then an app link is
        // handled, then the dots of pages with alerts are marked, then an initial page is chosen
        // unless an earlier stage already selected one, and finally the drawer opens if a refresh
        // is pending.
        Log2.root.verbose("prepareForDisplay (%s, %s)", intent, false);
        boolean processed = false;
        if (hasNotificationExtra(intent)) {

            // intent contains alert data
            Log2.root.debug("intentPayload (%s)", intent);
            final Bundle extras = intent.getExtras();
            Kwrn kwrnPayload;
            if (extras != null) {
                String payloadJson = (String) extras.get("GCMPayload");
                // The extra is removed before parsing, so later checks of the same intent, such as
                // the choice of sync request in onResume, see no payload. A malformed payload is
                // rethrown as an unchecked exception and is not recovered here.
                intent.removeExtra("GCMPayload");
                if (payloadJson != null) {
                    try {
                        GCMPayload payload = GCMPayload.parse(payloadJson);
                        Log2.root.debug("intentPayload: got payload object: %s", payload.kwrn);
                        kwrnPayload = payload.kwrn;
                    } catch (JSONException | ParseException e) {
                        throw new RuntimeException(e);
                    }
                } else {
                    kwrnPayload = null;
                }
            } else {
                kwrnPayload = null;
            }
            if (kwrnPayload == null) {
                Log2.root.debug("intentPayload: no alert named");
            } else if (kwrnPayload.test) {
                handleTestAlert(kwrnPayload.sub);
                processed = true;
            } else {

                // check if linked alert still valid
                Log2.root.debug("alertFromIntent (%s)", kwrnPayload);
                final Context applicationContext = getApplicationContext();
                final String alertId = kwrnPayload.alert;
                Alert alert = null;
                // The alert is looked up only when both the alert id and the provider are
                // non-empty, though only the id is passed to the store; a missing or expired alert
                // leaves alert null, and then no subscription is selected.
                if (alertId != null && !alertId.isEmpty()) {
                    final String provider = kwrnPayload.provider;
                    if (provider != null && !provider.isEmpty()) {
                        ContentDatabase alertStore = ContentDatabase.getInstance(applicationContext);
                        Log2.root.debug("alertFromIntent: wanting alert %s", alertId);
                        Alert[] alerts = alertStore.getAlerts(new CharSequence[]{alertId});
                        if (alerts.length != 0 && alerts[0] != null) {
                            Log2.root.debug("alertFromIntent: having alert %s", alerts[0]);
                            alert = alerts[0];
                        } else {
                            Log2.root.debug("Alert " + alertId + " no longer valid");
                        }
                    }
                }

                // find best matching subscription for the alert
                Subscription sub = null;
                if (alert != null) {
                    Log2.root.debug("subscriptionForAlert (%s)", alert);
                    Device dev = ProfileManager.getInstance(getApplicationContext()).loadDevice().copy();
                    // Labelled block where the first match wins: a topic subscription matching any
                    // alert topic, then the enabled and valid guardian angel whose point lies in
                    // the alert geometry, then any place whose point lies inside it. Every path
                    // without a match falls through to sub = null, which drops the last
                    // subscription tried by the loops.
                    search: {
                        if (alert.hasTopics()) {
                            CharSequence[] topics = alert.getTopics();
                            // Type 2 holds topic subscriptions, compared by exact equality of the
                            // topic id with each alert topic.
                            int topicCount = dev.getSubscriptionCount(2);
                            for (int i = 0; i < topicCount; i++) {
                                sub = dev.getSubscription(2, i);
                                for (int j = 0; j < topics.length; j++) {
                                    if (sub.getTopicId().equals(topics[j])) {
                                        break search;
                                    }
                                }
                            }
                        }
                        GeoJson geometry = alert.getGeometry();
                        if (geometry != null) {
                            // The guardian angel is the single type 0 subscription at index 0; it
                            // is tested for enabled and valid, while the place loop below tests
                            // only geometry.
                            sub = dev.getSubscription(0, 0);
                            if (sub != null && sub.isEnabled() && sub.isValid()) {
                                float[] coords = sub.getCoordinates();
                                // Coordinates are stored as latitude then longitude, matching the
                                // LatLng constructor order.
                                if (GeoUtils.containsPoint(new LatLng(coords[0], coords[1]), geometry.getGeometry())) {
                                    break search;
                                }
                            }
                            int placeCount = dev.getSubscriptionCount(1);
                            for (int i = 0; i < placeCount; i++) {
                                sub = dev.getSubscription(1, i);
                                float[] coords = sub.getCoordinates();
                                if (GeoUtils.containsPoint(new LatLng(coords[0], coords[1]), geometry.getGeometry())) {
                                    break search;
                                }
                            }
                        }
                        sub = null;
                    }
                    Log2.root.debug("subscriptionForAlert: best subscription %s", sub);
                }
                if (sub != null) {

                    Log2.root.debug("showSubscription(%s)", sub);
                    // Selecting moves the pager and closes the drawer; a topic subscription also
                    // opens the detail activity for this alert.
                    selectSubscription(sub.getId());
                    if (sub.getTopicId() != null) {
                        // show topic alert in alert detail activity after subscription is selected
                        showTopicAlert(alert, sub);
                    }
                    processed = true;
                }
            }
        }
        Log2.root.verbose("hasLink (%s)", intent);
        boolean hasLink = false;
        // ACTION_VIEW links already carry their URI as intent data; ACTION_SEND only carries text,
        // which is checked below.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            hasLink = true;
        }
        else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            // handle shared text containing an app link
            final ClipData clipData = intent.getClipData();
            // Only a single shared item is considered. Its text is parsed as a URI and accepted
            // when the scheme equals either app scheme; it is then copied into the intent data so
            // that both link paths continue the same way.
            if (clipData != null && clipData.getItemCount() == 1) {
                final ClipData.Item clipItem = clipData.getItemAt(0);
                Log2.root.debug("text: %s", clipItem.getText());
                Uri uri = Uri.parse(clipItem.getText().toString());
                String scheme = uri.getScheme();
                if (scheme != null) {
                    if (scheme.equals(getString(R.string.family_url_scheme))
                        || scheme.equals(getString(R.string.app_url_scheme))) {
                        intent.setData(uri);
                        hasLink = true;
                    }
                }
            }
        }
        if (hasLink) {
            // The link result replaces the earlier processed value. The data is cleared so the
            // same link is not handled again when this runs a second time on the same intent.
            processed = handleUrlRequest(intent.getData());
            intent.setData(null);
        }

        Log2.root.debug("initPageIndicators");

        if (device == null) {
            Log2.root.debug("no device yet, no pages to prepare");
            return;
        }

        // select alerts pages that have new alerts and create page indicators
        ContentManager cm = ContentManager.getInstance(this);
        // Page layout: with topic subscriptions the shared topic page is 0 and all other pages
        // shift by one. Example: topics, one angel and two places give topic 0, angel 1, places 2
        // and 3.
        int slotOffset = device.hasTopicSubscriptions() ? 1 : 0;
        ArrayList<Integer> positions = new ArrayList<>(3);

        // guardian angel position
        if (device.getSubscriptionCount(0) > 0) {
            Subscription sub = device.getSubscription(0, 0);
            if (sub.isEnabled()) {
                float coords[] = sub.getCoordinates();
                // ContentManager takes longitude first, so the stored order is swapped here.
                if (cm.hasAlerts(coords[1] /* lng */, coords[0] /* lat */)) {
                    positions.add(slotOffset + 0);
                }
            }
        }

        // place positions
        for (int i = 0 ; i < device.getSubscriptionCount(1); i++) {
            float coords[] = device.getSubscription(1, i).getCoordinates();
            if (cm.hasAlerts(coords[1] /* lng */, coords[0] /* lat */)) {
                positions.add(i + 1 + slotOffset);
            }
        }

        // topic positions
        for (int i = 0 ; i < device.getSubscriptionCount(2); i++) {
            if (cm.hasAlertsForTopic(device.getSubscription(2, i).getTopicId())) {
                // All topics share page 0, so each topic with alerts adds another entry for that
                // same page.
                positions.add(0);
            }
        }

        // mark in pages that have alerts
        for (int position : positions) {
            PageIndicatorGridView indicator = pageIndicator;
            Log2.root.debug("setHighlighted " + position + ", true, " + indicator.adapter);
            Adapter dotsAdapter = indicator.adapter;
            // The cast expects the dot adapter's views to be PageIndicatorView; the marking is
            // skipped when the grid has no adapter.
            if (dotsAdapter != null) {
                ((PageIndicatorView) dotsAdapter.getView(position, null, indicator)).setState(2);
            }
        }

        // display initial position
        if (!processed) {

            cm = ContentManager.getInstance(this);
            int pos = -1;
            slotOffset = device.hasTopicSubscriptions() ? 1 : 0;

            // guardian angel position
            if (device.getSubscriptionCount(0) > 0) {
                Subscription subscription = device.getSubscription(0, 0);
                if (subscription.isEnabled()) {
                    float coords[] = subscription.getCoordinates();
                    if (cm.hasAlerts(coords[1] /* lng */, coords[0] /* lat */)) {
                        Log2.root.debug("selectPage: guardian angel has alerts");
                        pos = slotOffset + 0;
                    }
                }
            }

            // place positions
            for (int i = 0 ; i < device.getSubscriptionCount(1); i++) {
                Subscription sub = device.getSubscription(1, i);
                float coords[] = sub.getCoordinates();
                if (cm.hasAlerts(coords[1] /* lng */, coords[0] /* lat */)) {
                    Log2.root.debug("selectPage: sub %s has alerts", sub.getLabel());
                    if (pos < 0) {
                        pos = i + 1 + slotOffset;
                    }
                }
            }

            // topic positions
            for (int i = 0 ; i < device.getSubscriptionCount(2); i++) {
                if (cm.hasAlertsForTopic(device.getSubscription(2, i).getTopicId()) && pos < 0) {
                    pos = 0;
                }
            }

            if (pos >= 0) {
                viewPager.setCurrentItem(pos);
                pageIndicator.setSelection(pos);
            }
        }
        // now refresh drawer settings when needed
        boolean guardianEnabled = false;
        if (device.getSubscriptionCount(0) > 0) {
            guardianEnabled = device.getSubscription(0, 0).isEnabled();
        }
        // Opens the drawer once, either after the guide or after a package update while the angel
        // is disabled; both flags are cleared so later calls don't reopen it.
        if (needsRefresh || (!guardianEnabled && packageReplaced)) {
            needsRefresh = false;
            packageReplaced = false;
            drawerSettings.setDevice(device);
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }

    /**
     * Handles given url
     */
    private boolean handleUrlRequest(Uri uri) {

        // Dispatches on the URI host, with the path minus its leading slash as the argument.
        // Returns true only for a subscribe link that led to a submitted request, or for a feature
        // switch. Unknown hosts show an info dialog and return false; a null URI or host does
        // nothing.
        boolean handled = false;
        Log2.root.debug("handleUrlRequest(" + uri + " )");
        String host = (uri != null) ? uri.getHost() : null;
        if (host != null) {
            String extra = uri.getPath().isEmpty() ? "" : uri.getPath().substring(1);
            Log2.root.debug("host " + host + "; feature " + extra);
            if (host.equals("subscribe")) {
                Log2.root.debug("handleSubscriptionLink(" + extra + " )");
                try {
                    // The decoded token gives the header as tokens[0] and the payload as
                    // tokens[1]; the header's cty must be one of the two known types before the
                    // payload is checked for its required fields.
                    JSONObject[] tokens = JwtUtil.decodeToken(extra);
                    Log2.root.debug("got tokens %s", Arrays.toString(tokens));
                    checkHeaderType(tokens[0]);
                    TopicRequest topicRequest = null;
                    Request placeRequest = null;
                    String topicId = null;
                    String label = null;
                    switch (tokens[0].getString("cty")) {
                        case "vnd.kwrn.topic+json":
                            checkTopicPayload(tokens[1]);
                            // Topic and provider were verified as non-empty above; the access
                            // token is optional and comes through as an empty string when absent.
                            topicId = tokens[1].optString("topic");
                            topicRequest =
                                    TopicRequest.create(getApplicationContext(), topicId,
                                                        tokens[1].getString("provider"),
                                                        tokens[1].optString("token"));
                            break;
                        case "vnd.kwrn.static+json":
                            checkGeohashPayload(tokens[1]);
                            String hash = tokens[1].getString("geohash");
                            label = tokens[1].getString("label");
                            // The geohash is decoded into the float position that PlaceRequests
                            // uses together with the label for the new place.
                            float position[] = GeoHash.decode(hash);
                            placeRequest =
                                    PlaceRequests.create(getApplicationContext(), label, position);
                            break;
                    }
                    Request request = (topicRequest != null) ? topicRequest : placeRequest;
                    if (request == null) {
                        throw new RuntimeException();
                    }

                    // show ui to user and remove progress indicator when finished
                    syncManager.submitWithListener(request,
                                                   new ContentStartTask(this, this, topicId, label));

                    handled = true;
                } catch (JWTException e) {
                    Log2.root.errorWithException(e, "could not decode jwt");
                } catch (JSONException e) {
                    Log2.root.errorWithException(e, "could not parse jwt header or payload");
                } catch (Exception e) {
                    Log2.root.errorWithException(e, "jwt not valid");
                }
            } else if (host.equals("x-feature")) {
                // Example: path /Foo with fragment off disables feature foo, while no fragment or
                // any other fragment enables it. Lowercasing with the English locale keeps the
                // name independent of the device locale.
                String featureEnv = extra.toLowerCase(Locale.ENGLISH);
                String featureState = uri.getEncodedFragment();
                // default is 'on', only 'off' means disabled feature
                boolean enabled = (featureState == null || !featureState.equals("off"));
                FeatureToggles.switchFeature2(featureEnv, enabled);
                handled = true;
            } else {
                Dialogs.showMessageDialog(this, R.string.title_info, R.string.msg_url_not_supported);
            }
        }
        return handled;
    }

    /**
     * Accepts only the two content types handled in handleUrlRequest; any other value fails, and a
     * missing cty makes getString throw a JSONException.
     */
    public static void checkHeaderType(JSONObject header) throws Exception {
        switch (header.getString("cty")) {
            case "vnd.kwrn.topic+json":
                break;

            case "vnd.kwrn.static+json":
                break;

            default:
                throw new Exception("header contains incorrect content type");
        }
    }

    /**
     * optString treats an absent key like an empty value, so a missing field and an empty one both
     * fail.
     */
    public static void checkGeohashPayload(JSONObject payload) throws Exception {
        if (payload.optString("geohash").isEmpty()) {
            throw new Exception("payload does not contain a geohash");
        }
        if (payload.optString("label").isEmpty()) {
            throw new Exception("payload does not contain a label");
        }
    }

    /**
     * Same rules as the geohash check: topic and provider must both be present and non-empty, or
     * the link is rejected.
     */
    public static void checkTopicPayload(JSONObject payload) throws Exception {
        if (payload.optString("topic").isEmpty()) {
            throw new Exception("payload does not contain a topic");
        }
        if (payload.optString("provider").isEmpty()) {
            throw new Exception("payload does not contain a provider");
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {

        // check if drawer toggle handles event
        boolean handled;
        // The toggle gets the item first; when it handles the home button the event stops here.
        handled = item != null && drawerToggle.onOptionsItemSelected(item);
        if (handled) {
            return true;
        }
        Log2.root.debug("onOptionsItemSelected( " + item.getItemId() + " )");

        // close drawer settings if this was not done already
        closeDrawer();

        PagerFragment pagerFragment =
                pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        if (pagerFragment instanceof AlertDetailFragment) {

            // scroll content of current pager fragment to top position
            final AlertDetailFragment alertDetailFragment = ((AlertDetailFragment) pagerFragment);
            alertDetailFragment.scrollView.scrollTo(0, 0);
        }
        if (item.getItemId() == R.id.action_interactive_map) {

            Log2.root.debug("showInteractiveMap");
            final Intent intent = new Intent(this, WarningMapActivity.class);
            // Zoom 8 is passed along, but prepareMapIntent adds it only together with coordinates,
            // so the map opens without a centre when the current page has none.
            prepareMapIntent(intent, 8);
            startActivity(intent);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        Log2.root.debug("onActivityResult");

        // Request code 1 comes from the guide launched in onStart.
        switch (requestCode) {
            case 1 : { // guide activity ended
                appStart = true;

                // store indicator that guide has been shown
                SharedPreferences preferences =
                    getSharedPreferences("kwrn:pref:key:guide", MODE_PRIVATE);
                // Writing false stops onStart from showing the guide again; appStart makes the
                // next onResume run a full sync, and needsRefresh makes the next display open the
                // drawer.
                preferences.edit()
                           .putBoolean("kwrn:pref:key:guide", false)
                           .apply();

                needsRefresh = true;

                break;
            }
        }
    }

    @Override
    public final void onPageSelected(int position) {

        // The dot selection follows the pager whether the page changed by swipe, tab or code.
        pageIndicator.setSelection(position);

        invalidateOptionsMenu();
        // The manager is cached in a static field of DeviceInfo and fetched once on first use.
        if (DeviceInfo.accessibilityManager == null) {
            DeviceInfo.accessibilityManager =
                    (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
        }
        AccessibilityManager accessibilityManager = DeviceInfo.accessibilityManager;
        // announce only when a spoken feedback service is enabled
        if (accessibilityManager != null && accessibilityManager.isEnabled()
                && !accessibilityManager.getEnabledAccessibilityServiceList(1).isEmpty()) {
            final AccessibilityEvent event = AccessibilityEvent.obtain();
            final Fragment fragment = pagerAdapter.getRegisteredFragment(position);
            if (fragment instanceof AlertDetailFragment) {
                final AlertDetailFragment alertDetailFragment = (AlertDetailFragment) fragment;
                // Subscriptions of type 0 are announced with the current-position string; all
                // others by their label.
                final String label = alertDetailFragment.subscription.getType() != 0
                    ? alertDetailFragment.subscription.getLabel()
                    : getString(R.string.current_position);
                event.setEventType(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                event.getText().add(label);
            }
            if (DeviceInfo.accessibilityManager == null) {
                DeviceInfo.accessibilityManager =
                        (AccessibilityManager) getSystemService(Context.ACCESSIBILITY_SERVICE);
            }
            // For fragments other than detail pages the event is sent without a type or text set.
            DeviceInfo.accessibilityManager.sendAccessibilityEvent(event);
        }
    }

    @Override
    public final void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        // setIntent makes getIntent in onStart and onResume return this intent, so its payload or
        // link is picked up there.
        setIntent(intent);
        // a notification or a link that reaches the running screen is handled as a start
        appStart = true;
    }

    @Override
    public final void onBackPressed() {

        PagerFragment pagerFragment =
                pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());
        Log2.root.debug("onBackPressed: current fragment %s", pagerFragment);
        super.onBackPressed();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results go to the permission helper, which reaches the activity through its weak
        // reference.
        permissionHelper.onRequestPermissionsResult(permissions, grantResults);
    }

    @Override
    public final void onPostCreate(Bundle savedInstanceState) {

        super.onPostCreate(savedInstanceState);
        // Syncing after the saved state has been restored makes the toggle show the drawer's
        // actual open or closed state.
        drawerToggle.syncState();
    }

    @Override
    public final void onRestart() {

        super.onRestart();
        Log2.root.debug("onRestart");
    }

    @Override
    public final void onResume() {

        super.onResume();

        // register for result from permissions dialog after returning from background
        permissionHelper.contextRef = new WeakReference<>(this);

        // a new start of the app (process came to the foreground) syncs all content again
        if (de.fraunhofer.fokus.android.telderio.Application.appStart) {
            de.fraunhofer.fokus.android.telderio.Application.appStart = false;
            appStart = true;
        }

        ProfileManager.getInstance(this).loadDevice();

        // retrieve push token asynchronously
        Maybe<String> maybe = Maybe.create(emitter -> FirebaseMessaging.getInstance().getToken()
                .addOnSuccessListener(emitter::onSuccess)
                .addOnFailureListener(emitter::onError));
        maybe.subscribeOn(Schedulers.io()).observeOn(Schedulers.io())
                .subscribe(new PushTokenHandler(this),
                        th -> Log2.root.errorWithException(th, "onResume: getPushToken"),
                        () -> Log2.root.debug("onResume: getPushToken finished"));

        // now subscribe to parts of content
        LocalBroadcastManager broadcaster = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETESUBSCRIPTION_SUCCESS");
        filter.addAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_ADDSUBSCRIPTION_SUCCESS");
        filter.addAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION_SUCCESS");
        filter.addAction("NotificationGenerator.TESTALERT_RECEIVED");
        // Paired with the unregister in onPause, so broadcasts arrive only while the activity is
        // resumed.
        broadcaster.registerReceiver(profileReceiver, filter);

        // prepare an update of displayed content asynchronously
        Intent intent = getIntent();
        Log2.root.verbose("sync: (%s) (appStart = %s)", intent, appStart);

        // store application context to avoid holding main activity instance
        final Context applicationContext = getApplicationContext();
        Request request;
        // A full initial sync runs on app start or when the intent carries a notification payload;
        // otherwise the shared incremental syncer is reused.
        if (!appStart && !hasNotificationExtra(intent)) {
            request = ContentSyncer.getInstance(applicationContext);
        } else {
            synchronized (InitialSyncTask.class) {
                request = new InitialSyncTask(applicationContext);
            }
        }
        // The request's own ttl is passed along, and the callback gets the application context and
        // the current intent.
        syncManager.submitWithHandler(request,
                                      request.ttl,
                                      new ContentUpdateCallback(this,
                                                                applicationContext,
                                                                intent));

        if (channelMigrated) {
            Log2.root.debug("onResume: channel has been migrated");
            int requirements = NotificationRingerHelper.checkRequirements(this, "0:warnings:notification:channel:v2");
            // Only bits inside the mask count; any remaining bit shows the sheet listing those
            // requirements, and none cancels it.
            int missingRequirements = requirements & 0xd;
            if (missingRequirements != 0) {
                Log2.root.debug("onResume: relevant notification settings missing after channel migration");
                // prepare requirement view within sheet and show it
                AppRequirementsCardView appRequirementsCardView =
                    (AppRequirementsCardView) requirementsSheet.findViewById(R.id.requirements);
                // The card is looked up inside the sheet's content; if it is absent, the sheet is
                // not shown.
                if (appRequirementsCardView != null) {
                    appRequirementsCardView.setNotificationChannelGroup(R.string.essential_channel_group_name);
                    appRequirementsCardView.setNotificationChannel(R.string.warnings_channel_name);
                    appRequirementsCardView.setRequirements(missingRequirements);
                    appRequirementsCardView.setOnClickListener(
                            new NotificationSettingsClickListener(this, requirements));
                    Log2.root.debug("onResume: showing app requirements bottom sheet");
                    requirementsSheet.show();
                }
            } else {
                Log2.root.debug("onResume: hiding app requirements bottom sheet");
                requirementsSheet.cancel();
            }
        }
    }

    @Override
    public final void onStart() {

        super.onStart();
        final Intent intent = getIntent();
        boolean startIntroduction = false;
        Log2.root.debug("onStart %s, %s", intent, intent.getExtras());

        final String intentAction = intent.getAction();
        // The splash fragment is added once per instance. commitNow attaches it synchronously, so
        // setSplashScreenInfo and removeSplashScreen can reach it straight away.
        if (splashFragment == null) {
            splashFragment = Intent.ACTION_MAIN.equals(intentAction)
                ? new SplashFragment()
                : new SplashFragment();
            if (splashFragment != null) {
                FragmentManager fragmentManager = getSupportFragmentManager();
                FragmentTransaction transaction = fragmentManager.beginTransaction();
                transaction.add(R.id.splash_container, splashFragment, "splash");
                transaction.commitNow();
            }
        }

        if (firstStart) {
            // show introduction only once ever
            firstStart = false;
            SharedPreferences preferences = getSharedPreferences("kwrn:pref:key:guide",
                                                                 MODE_PRIVATE);
            // The default of true means the guide shows until onActivityResult stores false.
            startIntroduction = preferences.getBoolean("kwrn:pref:key:guide", true);
        }
        if (startIntroduction) {
            // show introduction dialog to the user
            startActivityForResult(new Intent(this, GuideActivity.class), 1);
        }

        // setDrawerListener replaces only the listener set earlier through the same method, so
        // calling it on every onStart does not stack listeners and the toggle stays attached.
        drawerLayout.setDrawerListener(this);

        final NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // Removes any notifications posted without a tag under these two ids once the screen
        // becomes visible.
        notificationManager.cancel(null, 1001);
        notificationManager.cancel(null, 1000);
    }

    @Override
    public final void onStop() {

        Log2.root.debug("onStop");
        super.onStop();
    }

    @Override
    public final void onPause() {

        super.onPause();
        Log2.root.debug("onPause");

        // remove registered receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(profileReceiver);
    }

    public final class ProfileReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            Log2.root.debug("onReceive: %s", intent);

            // Subscription add, update and delete results all rebuild the pages; preparePages
            // itself returns early when the device has not changed.
            String action = intent.getAction();
            if (("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_ADDSUBSCRIPTION_SUCCESS".equals(action))
                || ("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION_SUCCESS".equals(action))
                || ("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETESUBSCRIPTION_SUCCESS".equals(action))
               ) {
                Log2.root.debug("onReceive change subscription %s", intent);
                preparePages();
            }
            else if ("NotificationGenerator.TESTALERT_RECEIVED".equals(action)) {
                // show test alert
                intent.putExtra("processed", true);
                Log2.root.debug("handling test alert on broadcast");
                // Posted to the UI thread because handleTestAlert rebuilds pages and touches
                // views; the subscription id comes from the broadcast extra.
                MainActivity.this.runOnUiThread(
                        () -> handleTestAlert(intent.getStringExtra("subcription:id")));
            }
            else {
                Log2.root.error("unexpected intent: %s", intent);
            }

        }
    }

    public final void setSplashScreenInfo(int resid) {
        // Ignored when no splash fragment exists; otherwise the label changes and the progress
        // indicator is hidden.
        if (splashFragment != null) {
            // using view that can show splash screen
            Log2.root.debug("setSplashScreenInfo: using view %s", splashFragment);
            SplashFragment splashView = splashFragment;
            splashView.setLabelText(resid);
            splashView.hideProgress();
        }
    }

    /**
     * Callback invoked when user selected a subscription.
     * @param type tab type
     * @param subIndex index in subscription list for given type
     * @return selected page
     */
    public final int selectSubscriptionPage(int type, int subIndex) {
        Log2.root.debug("onSubscriptionSelected: " + type + ", " + subIndex);
        // Example: with topics, selecting place index 1 gives 1 + 1 + 1 = 3, the angel gives 0 + 1
        // = 1, and any topic gives 0. Unknown types keep the raw index.
        int topicOffset = device.hasTopicSubscriptions() ? 1 : 0;
        int pos = subIndex;
        switch (type) {
        case 0:
            pos = subIndex + topicOffset;
            break;
        case 1:
            pos = subIndex + topicOffset + 1;
            break;
        case 2:
            pos = 0;
            break;
        }
        viewPager.setCurrentItem(pos);
        closeDrawer();
        return pos;
    }

    public final void preparePages() {
        Log2.root.debug("preparePages");
        if (device == null) {
            return;
        }
        // Saved because setting the adapter again below resets the pager, and the previous page
        // should be restored.
        int currentItem = viewPager.getCurrentItem();

        // update pages
        AlertPagerAdapter adapter = pagerAdapter;
        Device currentDevice = device;
        Log2.root.verbose("got device: %s", currentDevice);
        boolean notifyDataSetChanged;
        if (currentDevice != null) {
            // An equal device means nothing changed and the method returns; otherwise the adapter
            // gets a copy and the pager and dots are rebuilt.
            if (currentDevice.equals(adapter.device)) {
                notifyDataSetChanged = false;
            } else {
                Log2.root.verbose("different device");
                adapter.device = currentDevice.copy();
                adapter.notifyDataSetChanged();
                notifyDataSetChanged = true;
            }
        } else if (adapter.device == null) {
            notifyDataSetChanged = false;
        } else {
            Log2.root.verbose("removing device");
            adapter.device = null;
            adapter.notifyDataSetChanged();
            notifyDataSetChanged = true;
        }
        if (!notifyDataSetChanged) {
            return;
        }
        viewPager.setAdapter(pagerAdapter);

        // reset page indicator dots
        PageIndicatorGridView.DotAdapter dotAdapter = pageIndicatorAdapter;
        // The dot adapter's state is cleared field by field, and the grid's selection is reset,
        // before the new dots are added.
        dotAdapter.dotValues.clear();
        dotAdapter.dotCount = 0;
        dotAdapter.dots = new View[0];
        pageIndicator.selectedPosition = -1;
        pageIndicator.selectedDot = null;
        dotAdapter.notifyDataSetChanged();
        if (device.hasTopicSubscriptions()) {
            // One dot is added first for the shared topic page, then one per angel and place.
            // Example: topics, one angel and two places give four dots for pages 0 to 3.
            pageIndicatorAdapter.addDots(1, 1);
        }
        pageIndicatorAdapter.addDots(0
                 , device.getSubscriptionCount(0)
                 + device.getSubscriptionCount(1));
        pageIndicator.setAdapter(pageIndicatorAdapter);

        // update drawer as well
        drawerSettings.setDevice(device);

        // restore previous current item, or if not available use last one
        Log2.root.debug("current item " + currentItem + " < page-count, subs-count ? "
            + pagerAdapter.getCount() + ", " + device.getSubscriptionCount());
        // Example: the user was on page 4 and only 3 pages remain, so page 2 is shown.
        if (currentItem >= pagerAdapter.getCount()) {
            Log2.root.debug("switching to last page %s", pagerAdapter.getCount() - 1);
            currentItem = pagerAdapter.getCount() - 1;
        }
        viewPager.setCurrentItem(currentItem);
        pageIndicator.setSelection(viewPager.getCurrentItem());
    }

    public final void removeSplashScreen() {
        // remove splash screen fragment
        final Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.splash_container);
        if (fragment != null) {
            final FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.remove(fragment);
            // Allowing state loss lets the splash be removed even after the activity's state has
            // been saved.
            transaction.commitNowAllowingStateLoss();
        }

        // remove splash screen fragment container
        final View splashContainer = findViewById(R.id.splash_container);
        // The container view is also detached from its parent, so the empty container no longer
        // takes up space in the layout.
        if (splashContainer != null) {
            final ViewParent parent = splashContainer.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(splashContainer);
            }
        }
    }

    /**
     * Closes the drawer.
     */
    public final void closeDrawer() {
        drawerLayout.closeDrawers();
    }

    public final int selectSubscription(String subscriptionId) {
        Log2.root.debug("selectSubscription( " + subscriptionId + " )");
        // Returns -1 before the adapter or device exists; callers get the page position otherwise.
        if (pagerAdapter == null || device == null) {
            Log2.root.debug("selectSubscription: no pagerAdapter or no device: " + pagerAdapter + ", " + device);
            return -1;
        }
        Subscription sub = device.getSubscription(subscriptionId);
        int type = sub.getType();
        // The index is the subscription's position within its own type, which
        // selectSubscriptionPage converts into a pager position.
        return selectSubscriptionPage(type, device.getIndex(type, sub.getId()));
    }

    private void showTopicAlert(Alert alert, Subscription sub) {
        Device dev = deviceStore.loadDevice().copy();
        String topicId = sub.getTopicId();
        // The access token is read from a freshly loaded device rather than from the held device.
        String accessToken = dev.getSubscriptionToken(sub.getId());
        Log2.root.debug("showTopicAlert(%s, %s, %s)", alert, topicId, accessToken);
        Intent intent = new Intent(this, AlertDetailsActivity.class);
        intent.putExtra("alertid", alert.getId());
        intent.putExtra("providerid", alert.getProviderId());
        intent.putExtra("topicid", topicId);
        intent.putExtra("token", accessToken);
        startActivity(intent);
    }

    public final void setupActionBar(boolean _home, boolean _up) {
        if (actionBar != null) {
            // Home mode shows the custom view with a logo if the image resource exists, otherwise
            // a two-styled label.
            if (_home) {

                // prepare action bar for home page
                actionBar.setCustomView(R.layout.actionbar_main);

                View view = actionBar.getCustomView();

                // Attempt to show image from resources
                Drawable logo = null;

                try {
                    // The logo is looked up by resource name; if it is not found, the exception is
                    // caught and the label is shown instead.
                    int logoId = ResourceUtil.getImageResourceId(this, "app_title_image");
                    logo = getResources().getDrawable(logoId);
                }
                catch (Resources.NotFoundException e)
                {
                    // ignored, label is shown instead
                }

                if (logo != null) {

                    // using app logo if resource could be found
                    ImageView imageView = (ImageView) view.findViewById(R.id.image);
                    imageView.setImageDrawable(logo);
                    imageView.setVisibility(View.VISIBLE);

                    actionBar.setLogo(logo);
                } else {
                    final TextView label = (TextView) view.findViewById(R.id.label);

                    // using rebranding string id if image resource could not be loaded
                    final String prefix = getResources().getString(R.string.app_label_prefix);
                    final String suffix = getResources().getString(R.string.app_label_suffix);
                    // Example: prefix "AB" and suffix "CD" give style kat on characters 0 to 2 and
                    // style warn on 2 to 4.
                    SpannableString span = new SpannableString(prefix + suffix);
                    span.setSpan(
                            new TextAppearanceSpan(this, R.style.kat),
                            0, prefix.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    span.setSpan(
                            new TextAppearanceSpan(this, R.style.warn),
                            prefix.length(), span.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
                    );
                    label.setText(span, TextView.BufferType.SPANNABLE);
                    label.setVisibility(View.VISIBLE);
                }
            }
            // The custom view appears only in home mode, and the bar is shown there and hidden
            // otherwise.
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setDisplayHomeAsUpEnabled(_up);
            actionBar.setHomeButtonEnabled(_up);
            actionBar.setDisplayShowCustomEnabled(_home);
            if (_home) {
                actionBar.show();
            } else {
                actionBar.hide();
            }
        } else {
            Log2.root.warn("No action bar!");
        }
    }

    public final void prepareMapIntent(Intent intent, int zoom) {
        final PagerFragment pagerFragment =
            pagerAdapter.getRegisteredFragment(viewPager.getCurrentItem());

        Log2.root.debug("prepareMapIntent: current fragment %s", pagerFragment);
        if (pagerFragment instanceof AlertDetailFragment) {
            final Subscription subscription = ((AlertDetailFragment) pagerFragment).subscription;
            if (subscription != null && subscription.getCoordinates() != null) {
                final float[] coordinates = subscription.getCoordinates();
                // Both coordinates must be non-zero; otherwise no extras are added and the map
                // uses its own start view.
                if (coordinates[0] != 0 && coordinates[1] != 0) {

                    // centre map around subscription location
                    intent.putExtra("coords", new LatLng(coordinates[0], coordinates[1]));
                    intent.putExtra("zoom", zoom);

                    Log2.root.debug("prepareMapIntent: set intent extras %s", intent);
                }
            }
        }
    }

    public final void handleTestAlert(String subId) {
        Log2.root.debug("handleTestAlert for subscription %s", subId);

        // select subscription and display page
        enableDrawerSettings(true);
        preparePages();
        int pagePos = selectSubscription(subId);

        // pass test alert to currently visited page, built now if the pages were just rebuilt
        pagerAdapter.startUpdate(viewPager);
        PagerFragment fragment = (PagerFragment) pagerAdapter.instantiateItem(viewPager, pagePos);
        pagerAdapter.finishUpdate(viewPager);
        Log2.root.debug("handleTestAlert forward to fragment %s", fragment);
        if (fragment instanceof AlertDetailFragment) {
            AlertDetailFragment detailFragment = (AlertDetailFragment) fragment;
            detailFragment.pendingTestAlert = createTestAlert(detailFragment);
            // The test alert is appended to a copy of the page's alerts so the existing ones stay
            // visible.
            Alert[] alerts = detailFragment.alerts != null ? detailFragment.alerts : new Alert[0];
            alerts = Arrays.copyOf(alerts, alerts.length + 1);
            alerts[alerts.length - 1] = detailFragment.pendingTestAlert;
            // the test alert has arrived: this page waits no more
            detailFragment.saveTestAlertWaiting(detailFragment.preferences, false);
            detailFragment.showAlerts(alerts);
        }
        else {
            Log2.root.error("fragment not ready for test alert");
        }
    }

    /**
     * Constructs a test alert located at the subscription of the given fragment,
     * based on the local test alert template.
     */
    private Alert createTestAlert(AlertDetailFragment fragment) {
        FragmentActivity activity = fragment.getActivity();
        float coords[] = fragment.subscription.getCoordinates();
        LatLng latLng = new LatLng(coords[0], coords[1]);
        try {
            // The test alert template is parsed into an alert and given a fresh random id, which
            // also serves as its incident.
            JSONObject test = new JSONObject(ContentManager.loadTestAlertTemplate(activity));
            Alert alert = new Alert(test);
            alert.setId(UUID.randomUUID().toString());
            alert.setIncident(alert.getId());
            GeoJson position = alert.getGeometry();
            GeoJson.Polygon bounds = position.getPolygon();
            // The template polygon is moved to the subscription's longitude and latitude so that
            // the test alert covers that location.
            GeoUtils.shiftPolygon(bounds, (float) latLng.longitude, (float) latLng.latitude);
            position.setGeometry(bounds);
            alert.setGeometry(position);
            // current time needed here so alert can be displayed
            alert.setEffective(System.currentTimeMillis()/1000L);
            return alert;
        } catch (Exception e) {
            // Any failure while loading or parsing the template is rethrown unchecked and ends the
            // test alert handling.
            throw new RuntimeException(e);
        }
    }

    public final void enableDrawerSettings(boolean enabled) {
        Log2.root.debug("enableDrawerSettings( " + enabled + " )");

        // ui elements of corresponding drawer's settings
        drawerSettings.findViewById(R.id.settings_extras_list).setEnabled(enabled);
        drawerSettings.findViewById(R.id.settings_topic_list).setEnabled(enabled);
        drawerSettings.findViewById(R.id.settings_place_list).setEnabled(enabled);
        drawerSettings.findViewById(R.id.settings_item_guardian_angel).setEnabled(enabled);
        drawerSettings.findViewById(R.id.settings_item_guardian_angel_toggle).setClickable(enabled);

    }

}
