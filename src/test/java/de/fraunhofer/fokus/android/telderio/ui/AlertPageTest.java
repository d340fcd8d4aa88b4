/*
 * Exercises each place's alert page in MainActivity against a backend started by TestSupport that
 * holds two alerts over Home and none over Office. The tests cover the map polygons and the
 * current alert, acknowledging and sharing, the test-alert flow driven by a push intent handed to
 * FCMMessagingService, a pushed alert of unknown severity opened from its notification, and the
 * service indicators. start blocks until the pager has three pages and Home's alerts are loaded,
 * so every test begins with a loaded Home page. Pages are looked up again by label after each step
 * that can rebuild them.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.support.DeviceInfo;

import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;
import de.fraunhofer.fokus.android.telderio.fcm.FCMMessagingService;
import de.fraunhofer.fokus.android.telderio.geo.GeoUtils;

import com.google.android.gms.maps.model.LatLng;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlertDialog;

import de.quadeza.telderio.MainActivity;
import de.quadeza.telderio.R;
import standin.StandInBackend;
import standin.TestSupport;

/** The alert page of a place: alerts on the map and in the details, acknowledge, share, test alert, service details. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AlertPageTest {

    /**
     * A box from 13.3 to 13.5 east and 52.4 to 52.6 north that contains Home (13.4, 52.5) but not
     * Office (10.0, 53.5); the unknown-severity test replaces this exact text, so it must match
     * what alert() embeds.
     */
    private static final String AREA = "{\"type\":\"Polygon\",\"coordinates\":[[[13.3,52.4],[13.5,52.4],[13.5,52.6],[13.3,52.6],[13.3,52.4]]]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBackend backend;
    private String deviceId;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * Builds one alert whose checksum is "c-" plus its id and whose geometry is AREA; the
     * description repeats the headline followed by " nearby.".
     */
    private static String alert(String id, String headline, boolean acknowledgeable, long effective) {
        return "{\"id\":\"" + id + "\",\"checksum\":\"c-" + id + "\",\"provider_id\":\"kwrn_de\",\"content_type\":\"warning\",\"severity\":\"severe\",\"event_type\":\"fire\","
                + "\"headline\":\"" + headline + "\",\"description\":\"" + headline + " nearby.\",\"language\":\"en\",\"effective\":" + effective
                + ",\"acknowledgeable\":" + acknowledgeable + ",\"geometry\":" + AREA + "}";
    }

    @Before
    public void start() throws Exception {
        deviceId = DeviceInfo.getDeviceId(app);
        // al-1 (effective 2, acknowledgeable) and al-2 (effective 1) both cover Home, and Home is
        // expected to show al-1 as current. Office lies outside the provider area and gets no
        // alerts, which is the state the test-alert flow starts from.
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-be\",\"priority\":1,"
                + "\"shorthand\":\"BE\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13,52],[14,52],[14,53],[13,53],[13,52]]]}}]}],"
                + "\"incidents\":[{\"id\":\"in-1\",\"provider_id\":\"kwrn_de\",\"alerts\":[" + alert("al-1", "Large fire", true, 2)
                + "," + alert("al-2", "Gas leak", false, 1) + "]}],"
                + "\"devices\":[{\"device_id\":\"" + deviceId + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"home\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}},"
                + "{\"id\":\"office\",\"type\":1,\"label\":\"Office\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.0,53.5]}}]}}]}");
        app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).edit().putBoolean("kwrn:pref:key:guide", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        activity = controller.get();
        // alerts stays null until Home's alerts have been loaded, so the wait checks it as well as
        // the page count.
        await(() -> activity.pagerAdapter.getCount() == 3 && page("Home") != null && page("Home").alerts != null);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * The fragment is searched for on every call because a rebuild replaces the page objects.
     */
    private AlertDetailFragment page(String label) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlertDetailFragment && label.equals(((AlertDetailFragment) fragment).subscription.getLabel())) {
                return (AlertDetailFragment) fragment;
            }
        }
        return null;
    }

    /** Both alerts over the place are shown: two on the map, the current one's text in the details; acknowledging marks it read for good; then share. */
    @Test
    public void showsAlertsAcknowledgesAndShares() throws Exception {
        AlertDetailFragment home = page("Home");
        assertEquals(2, home.alerts.length);
        // Two alerts give two polygons on the map.
        assertEquals(2, home.googleMap.getPolygons().size());
        assertEquals("Large fire", home.currentAlert.getHeadline());

        // al-1 is acknowledgeable, so the first tap acknowledges it; the wait covers both the
        // backend call and the page's alert being marked read.
        home.actionMenu.performClick();
        await(() -> !backend.acknowledged(deviceId).isEmpty() && home.currentAlert.isRead());
        assertEquals(List.of("al-1"), backend.acknowledged(deviceId));
        // The read mark is also stored in ContentDatabase, not only on the page's alert object.
        await(() -> ContentDatabase.getInstance(app).getAlerts(new CharSequence[]{"al-1"})[0].isRead());

        // Once al-1 is acknowledged, the same action shares: it starts a chooser wrapping an
        // intent whose text contains the headline.
        home.actionMenu.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Large fire"));
    }

    /**
     * On a page without alerts the action asks for a test alert; the page waits for it, shows it while in front (then
     * waits no more: its action ends the test and offers a new one), and a notification announces it behind.
     */
    @Test
    public void testAlertShowsOnPageInFrontAndAsNotificationBehind() throws Exception {
        // Waits until the backend holds this device with a string handle instead of the null it
        // started with, and until the Office page exists.
        await(() -> backend.deviceJson(deviceId).contains("\"handle\":\"") && page("Office") != null);
        AlertDetailFragment office = page("Office");
        // With no alerts on Office, the action asks through a dialog whether to send a test alert;
        // its positive button confirms.
        office.actionMenu.performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> app.getString(R.string.test_alert_waiting).contentEquals(office.actionMenu.labelView.getText()));
        // The push is the started service intent that carries a "kwrn" extra; it is replayed by
        // hand into FCMMessagingService.
        Intent push = shadowOf(app).getAllStartedServices().stream()
                .filter(service -> service.hasExtra("kwrn")).findFirst().get();

        // Delivered while the activity is in front.
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
        // the pages are rebuilt: the device has changed since they were built (its push handle)
        await(() -> page("Office") != null && page("Office").alerts != null && page("Office").alerts.length == 1 && page("Office").alerts[0].isTest());
        float[] place = office.subscription.getCoordinates();
        // The test alert's area must contain Office's point; getCoordinates gives latitude first,
        // which is the order LatLng takes.
        assertTrue(GeoUtils.containsPoint(new LatLng(place[0], place[1]), page("Office").alerts[0].getGeometry().getGeometry()));
        // In front, the page shows the test alert, so no notification is posted.
        assertTrue(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
        AlertDetailFragment shown = page("Office");
        assertEquals(app.getString(R.string.test_alert_cancel), shown.actionMenu.labelView.getText().toString());
        // Tapping the cancel label ends the test, and the label goes back to offering a new test
        // alert.
        shown.actionMenu.performClick();
        assertEquals(app.getString(R.string.test_alert), shown.actionMenu.labelView.getText().toString());

        // With the activity paused and stopped, a second delivery of the same push, start id 2,
        // must post a notification whose text is the test-alert string.
        controller.pause().stop();
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 2);
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
        assertTrue(posted.stream().anyMatch(n -> app.getString(R.string.kwrn_test_alert).equals(n.extras.getString(Notification.EXTRA_TEXT))));
    }

    /** An alert of unknown severity pushed over a place without alerts shows on its page in the unknown severity's colour. */
    @Test
    public void pushedAlertOfUnknownSeverityShowsOnItsPage() throws Exception {
        await(() -> backend.deviceJson(deviceId).contains("\"handle\":\""));
        // Office's own box, 9.9 to 10.1 east and 53.4 to 53.6 north, contains the Office point;
        // the alert's severity and area are swapped in by text replacement.
        String office = "{\"type\":\"Polygon\",\"coordinates\":[[[9.9,53.4],[10.1,53.4],[10.1,53.6],[9.9,53.6],[9.9,53.4]]]}";
        String alert = alert("al-3", "Odd smell", false, 3).replace("\"severe\"", "\"unknown\"").replace(AREA, office);
        // The push must return 1 for the incident in-3.
        assertEquals(1, backend.pushIncident("kwrn_de", null, "{\"id\":\"in-3\",\"alerts\":[" + alert + "]}", false));
        Intent push = shadowOf(app).getAllStartedServices().stream().filter(service -> service.hasExtra("kwrn")).findFirst().get();
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
        Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().stream()
                .filter(n -> "Odd smell".equals(n.extras.getString(Notification.EXTRA_TEXT))).findFirst().get();
        // its tap shows the place's page
        controller.pause().newIntent(shadowOf(posted.contentIntent).getSavedIntent()).resume();
        await(() -> page("Office") != null && page("Office").alerts != null && page("Office").alerts.length == 1);
        // The status label is drawn in the dark colour for unknown severity.
        assertEquals(app.getColor(R.color.severity_unknown_dark), page("Office").placeDetailsView.statusLabel.getCurrentTextColor());
    }

    /** Tapping the service indicators opens the service details. */
    @Test
    public void serviceIndicatorsOpenServiceDetails() {
        page("Home").serviceIndicators.performClick();
        // Only the class of the started screen is checked.
        assertEquals(ServiceDetailsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
