/*
 * Drives the whole push path under Robolectric against the backend that TestSupport.start serves,
 * with MainActivity set up for two places and one topic subscription. In each test the backend
 * pushes, and the test runs FCMMessagingService on the started push intent. It then finds the
 * posted notification by its text and replays the notification's content intent into the activity.
 * start waits until the device has uploaded a push handle and the pager holds four pages; stop
 * shuts the backend down after each test.
 */
package de.fraunhofer.fokus.android.telderio.fcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.await;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import app.support.DeviceInfo;

import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

import java.util.Arrays;
import java.util.Map;

import com.google.firebase.messaging.FirebaseMessaging;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import de.quadeza.telderio.MainActivity;
import standin.StandInBackend;
import standin.TestSupport;

/** Alerts pushed by the backend: the notification, its tap, and a critical alert's ringer. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PushTest {

    /**
     * A square from 9.9 to 10.1 east and 53.4 to 53.6 north. It holds the office place at 10.0
     * east, 53.5 north, but not home at 13.4 east, 52.5 north.
     */
    private static final String SQUARE = "{\"type\":\"Polygon\",\"coordinates\":[[[9.9,53.4],[10.1,53.4],[10.1,53.6],[9.9,53.6],[9.9,53.4]]]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private StandInBackend backend;
    private String deviceId;
    private ActivityController<MainActivity> controller;

    @Before
    public void start() throws Exception {
        // The device id is read before the backend starts, so the seeded device record carries the
        // same id the app will use.
        deviceId = DeviceInfo.getDeviceId(app);
        // The seeded device has a null handle. Its single service area covers 6 to 15 east and 47
        // to 55 north, so both places lie inside it.
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-de\",\"priority\":1,"
                + "\"shorthand\":\"DE\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[6,47],[15,47],[15,55],[6,55],[6,47]]]}}]}],"
                + "\"topics\":[{\"id\":\"topic-1\",\"provider_id\":\"kwrn_de\",\"description\":{\"label\":\"Flood watch\"},\"incidents\":[]}],"
                + "\"devices\":[{\"device_id\":\"" + deviceId + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"home\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}},"
                + "{\"id\":\"office\",\"type\":1,\"label\":\"Office\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.0,53.5]}},"
                + "{\"id\":\"flood\",\"type\":2,\"topic_id\":\"topic-1\",\"provider_id\":\"kwrn_de\",\"enabled\":true}]}}]}");
        // The preference is written with commit rather than apply, so it is stored before the
        // activity is built on the next line.
        app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).edit().putBoolean("kwrn:pref:key:guide", false).commit();
        controller = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        await(() -> backend.deviceJson(deviceId).contains("\"handle\":\"") && controller.get().pagerAdapter.getCount() == 4);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Builds an incident holding one extreme Storm warning with the given ids and headline. Only a
     * Point geometry adds a restriction to topic-1; the area test passes SQUARE and gets no
     * restriction.
     */
    private static String incident(String id, String alertId, String headline, String geometry) {
        return "{\"id\":\"" + id + "\",\"alerts\":[{\"id\":\"" + alertId + "\",\"checksum\":\"c-" + alertId + "\",\"provider_id\":\"kwrn_de\","
                + "\"content_type\":\"warning\",\"severity\":\"extreme\",\"event_type\":\"Storm\",\"headline\":\"" + headline + "\",\"language\":\"en\","
                + "\"effective\":1760000000" + (geometry.contains("Point") ? ",\"restriction\":{\"topics\":[\"topic-1\"]}" : "")
                + ",\"geometry\":" + geometry + "}]}";
    }

    /** Runs the messaging service the push started, as the phone does; returns the notification it posted. */
    private Notification deliverLatestPush(String text) {
        Intent push = null;
        // The last started service that carries a gcm extra wins, so an earlier push still in the
        // list is skipped.
        for (Intent started : shadowOf(app).getAllStartedServices()) {
            if (started.hasExtra("gcm")) {
                push = started;
            }
        }
        Robolectric.buildService(FCMMessagingService.class, push).create().startCommand(0, 1);
        for (Notification posted : shadowOf(notifications).getAllNotifications()) {
            // Notifications are matched on their text, which for these pushes is the alert
            // headline or the alert string of the gcm part.
            if (text.equals(posted.extras.getString(Notification.EXTRA_TEXT))) {
                return posted;
            }
        }
        throw new AssertionError("no notification " + text);
    }

    private AlertDetailFragment currentPage() {
        MainActivity activity = controller.get();
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // A fragment counts only if it is the one registered for the pager's current item and
            // is an AlertDetailFragment; otherwise null comes back.
            if (fragment == activity.pagerAdapter.getRegisteredFragment(activity.viewPager.getCurrentItem()) && fragment instanceof AlertDetailFragment) {
                return (AlertDetailFragment) fragment;
            }
        }
        return null;
    }

    /**
     * With the app left a moment ago and the ringer silent, a critical alert over a place becomes a notification on
     * the warnings channel and rings; the ringer is restored afterwards. The tap shows the alert on that place's page,
     * which had shown none before.
     */
    @Test
    public void placeAlertNotificationRingsAndItsTapShowsThePlacePage() throws Exception {
        MainActivity activity = controller.get();
        // Pages through at most four items until the current page belongs to the office
        // subscription. Idling the main looper lets each page switch settle before the next check.
        for (int i = 0; i < 4 && (currentPage() == null || !"office".equals(currentPage().subscription.getId())); i++) {
            activity.viewPager.setCurrentItem(i);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Waits until the office page has loaded its alerts, an empty array, before anything is
        // pushed.
        await(() -> currentPage().alerts != null && currentPage().alerts.length == 0);
        // Switching critical alerts on and granting notification policy access is what allows the
        // service to change the ringer mode away from silent.
        app.getSharedPreferences("notification:manager", Context.MODE_PRIVATE).edit().putBoolean("critical_alerts", true).commit();
        shadowOf(notifications).setNotificationPolicyAccessGranted(true);
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        audio.setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // Pausing and stopping puts the app in the background, as when the user has just left it.
        controller.pause().stop();

        // No topic is named, and of the two places only the office point lies in SQUARE.
        assertEquals(1, backend.pushIncident("kwrn_de", null, incident("in-7", "al-7", "Storm over the office", SQUARE), true));
        Notification notification = deliverLatestPush("Storm over the office");
        // An extreme warning over a place goes to the warnings channel, unlike the information
        // channel seen in the topic test.
        assertEquals("0:warnings:notification:channel:v2", notification.getChannelId());
        // Right after delivery the ringer is normal, so the critical alert sounds. The await then
        // shows the ringer returns to silent on its own.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.getRingerMode());
        await(() -> audio.getRingerMode() == AudioManager.RINGER_MODE_SILENT);

        // The notification's saved intent is handed in as a new intent before the activity
        // restarts, as a tap on it would do.
        controller.newIntent(shadowOf(notification.contentIntent).getSavedIntent());
        controller.restart().resume();
        await(() -> currentPage() != null && "office".equals(currentPage().subscription.getId())
                && currentPage().alerts != null && Arrays.stream(currentPage().alerts).map(Alert::getId).anyMatch("al-7"::equals));
    }

    /** A tap on a topic alert's notification opens that alert's details; one on a push that names no alert leaves the screen as it is. */
    @Test
    public void topicAlertTapOpensItsDetails() throws Exception {
        // This push carries only a gcm part, with no kwrn part naming an alert, and is sent
        // straight to the device's token.
        FirebaseMessaging.send(FirebaseMessaging.getInstance().getToken().getResult(), Map.of("gcm", "{\"alert\":\"Hello\"}"));
        Intent bare = shadowOf(deliverLatestPush("Hello").contentIntent).getSavedIntent();
        // the system pauses a screen in front before it hands it a new intent
        controller.pause().newIntent(bare).resume();
        // The GCMPayload extra disappearing from the intent shows the activity has taken that
        // intent in.
        await(() -> !bare.hasExtra("GCMPayload"));

        // This incident names topic-1 and carries a Point at 8.0 east, 50.0 north, far from both
        // places.
        assertEquals(1, backend.pushIncident("kwrn_de", "topic-1", incident("in-8", "al-8", "Dyke closed", "{\"type\":\"Point\",\"coordinates\":[8.0,50.0]}"), false));
        Notification notification = deliverLatestPush("Dyke closed");
        // Although it is an extreme warning like al-7, this topic alert is posted on the
        // information channel.
        assertEquals("1:information:notification:channel", notification.getChannelId());

        controller.pause().newIntent(shadowOf(notification.contentIntent).getSavedIntent()).resume();
        // The details screen is started asynchronously, so the test waits until it is the next
        // started activity before taking it.
        await(() -> {
            Intent next = shadowOf(controller.get()).peekNextStartedActivity();
            return next != null && AlertDetailsActivity.class.getName().equals(next.getComponent().getClassName());
        });
        Intent details = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("al-8", details.getStringExtra("alertid"));
        assertEquals("topic-1", details.getStringExtra("topicid"));
    }
}
