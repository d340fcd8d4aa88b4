/*
 * Runs ProfileService requests and push registration against the backend from TestSupport.start,
 * then reads the device record the backend holds. setUp seeds one service area and topic-1, and
 * collects every SUCCESS and FAILURE broadcast of the five actions into results. send runs one
 * request synchronously and takes the newest result, which must be that action's SUCCESS. Each
 * test calls register first, so the device exists on the server with its push token before any
 * subscription changes; tearDown stops the backend.
 */
package de.fraunhofer.fokus.android.telderio.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.support.DeviceInfo;

import com.google.firebase.messaging.FirebaseMessaging;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.fraunhofer.fokus.android.telderio.fcm.FCMMessagingService;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaManager;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceStateResolver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAlarmManager;

import manager.ServiceStateHandler;
import profile.ProfileManager;
import standin.StandInBackend;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ProfileServiceTest {

    /**
     * An action is this prefix plus a verb; its result broadcast appends _SUCCESS or _FAILURE.
     */
    private static final String ACTION = "de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled on the main looper by the receiver registered in setUp; send removes the newest
     * entry.
     */
    private final List<Intent> results = new ArrayList<>();
    private StandInBackend backend;
    private String deviceId;

    @Before
    public void setUp() throws Exception {
        deviceId = DeviceInfo.getDeviceId(app);
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-be\",\"priority\":1,"
                + "\"shorthand\":\"BE\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13,52],[14,52],[14,53],[13,53],[13,52]]]}}]}],"
                + "\"topics\":[{\"id\":\"topic-1\",\"provider_id\":\"kwrn_de\",\"incidents\":[]}]}");
        IntentFilter filter = new IntentFilter();
        for (String action : new String[]{"ADDSUBSCRIPTION", "PUTSUBSCRIPTION", "DELETESUBSCRIPTION", "TESTSUBSCRIPTION", "DELETEDEVICE"}) {
            filter.addAction(ACTION + action + "_SUCCESS");
            filter.addAction(ACTION + action + "_FAILURE");
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, filter);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Runs ProfileService for one request, as Android would for startService; answers its result broadcast. */
    private Intent send(String action, Intent extras) {
        // Copying the extras intent and then setting the action lets callers pass either a plain
        // extras holder or an intent saved in an alarm.
        Intent intent = new Intent(extras).setAction(ACTION + action);
        // onHandleIntent is called directly, so the request runs on the test thread and has
        // finished when the call returns.
        Robolectric.buildService(ProfileService.class, intent).create().get().onHandleIntent(intent);
        // LocalBroadcastManager delivers on the main looper, so idling that looper is what moves
        // the result broadcast into results.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Only the last result is checked; a FAILURE broadcast here shows up as the wrong action.
        Intent result = results.remove(results.size() - 1);
        assertEquals(ACTION + action + "_SUCCESS", result.getAction());
        return result;
    }

    /** Runs the service that the push stand-in started, as Android would. */
    private void runStartedMessagingService() {
        Intent started;
        // Started services are taken in order, skipping others until the FCMMessagingService
        // start. Running out of started services first fails the test.
        do {
            started = shadowOf(app).getNextStartedService();
            assertNotNull("messaging service not started", started);
        } while (!FCMMessagingService.class.getName().equals(started.getComponent().getClassName()));
        Robolectric.buildService(FCMMessagingService.class, started).create().startCommand(0, 1);
    }

    private JSONObject serverDevice() throws Exception {
        return new JSONObject(backend.deviceJson(deviceId));
    }

    private static JSONObject entry(JSONObject device, String id) throws Exception {
        JSONArray subscriptions = device.getJSONArray("subscriptions");
        for (int i = 0; i < subscriptions.length(); i++) {
            if (subscriptions.getJSONObject(i).getString("id").equals(id)) {
                return subscriptions.getJSONObject(i);
            }
        }
        return null;
    }

    private JSONObject awaitServerDevice(String key, String value) throws Exception {
        // Polls up to 300 times at 100 ms, about 30 seconds, because the upload completes only
        // after the messaging service has returned. A record that is missing or lacks the value
        // keeps the loop waiting.
        for (int i = 0; i < 300; i++) {
            String json = backend.deviceJson(deviceId);
            if (json != null && value.equals(new JSONObject(json).optString(key))) {
                return new JSONObject(json);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("server device has no " + key + "=" + value + ": " + backend.deviceJson(deviceId));
    }

    /**
     * Resolves the service state at a point for place-1 through the area manager. Inside the BE
     * area the map holds BE under kwrn; outside every area it is empty.
     */
    private Map resolve(LatLng point) throws Throwable {
        return (Map) new ServiceStateResolver(ServiceAreaManager.getInstance(app),
                new ServiceStateHandler(ProfileManager.getInstance(app), "place-1", null), point).compute();
    }

    /** The app takes its push token; the messaging service uploads it with the device. */
    private String register() throws Exception {
        // getResult is read without waiting, so the token must already be available. The started
        // messaging service is then run, and the test waits until the server's handle equals that
        // token.
        String token = FirebaseMessaging.getInstance().getToken().getResult();
        runStartedMessagingService();
        awaitServerDevice("handle", token);
        return token;
    }

    private Subscription addPlace() {
        // The coords extra is latitude then longitude, 52.5 north and 13.4 east, which lies inside
        // the seeded BE area.
        return send("ADDSUBSCRIPTION", new Intent().putExtra("type", 1).putExtra("label", "Home")
                .putExtra("coords", new float[]{52.5f, 13.4f})).getParcelableExtra("subscription");
    }

    /** A new user's device registers with its push token, then adds, renames, disables and removes subscriptions. */
    @Test
    public void registersDeviceAndManagesSubscriptions() throws Exception {
        register();

        Subscription place = addPlace();
        // A type 2 subscription names a topic and its provider instead of coordinates.
        Subscription topic = send("ADDSUBSCRIPTION", new Intent().putExtra("type", 2).putExtra("label", "Flood")
                .putExtra("topic", "topic-1").putExtra("providerid", "kwrn_de")).getParcelableExtra("subscription");
        assertEquals("Home", entry(serverDevice(), place.getId()).getString("label"));
        assertEquals("topic-1", entry(serverDevice(), topic.getId()).getString("topic_id"));

        // Changes are made on the returned Subscription and sent back whole with PUTSUBSCRIPTION.
        place.setLabel("Office");
        send("PUTSUBSCRIPTION", new Intent().putExtra("subscription", place));
        assertEquals("Office", entry(serverDevice(), place.getId()).getString("label"));

        topic.setEnabled(false);
        send("PUTSUBSCRIPTION", new Intent().putExtra("subscription", topic));
        assertFalse(entry(serverDevice(), topic.getId()).getBoolean("enabled"));

        send("DELETESUBSCRIPTION", new Intent().putExtra("id", topic.getId()));
        assertEquals(null, entry(serverDevice(), topic.getId()));

        // Deleting the device removes the whole record, so deviceJson returns null.
        send("DELETEDEVICE", new Intent());
        assertEquals(null, backend.deviceJson(deviceId));
    }

    /** A delete that the server failed reaches it with the next new subscription. */
    @Test
    public void failedDeleteGoesWithNextSubscription() throws Exception {
        register();
        Subscription place = addPlace();
        // The backend answers with status 500 from here until failWith(0).
        backend.failWith(500);
        Intent delete = new Intent(ACTION + "DELETESUBSCRIPTION").putExtra("id", place.getId());
        // The delete bypasses send because its result is a FAILURE broadcast, which send would
        // reject.
        Robolectric.buildService(ProfileService.class, delete).create().get().onHandleIntent(delete);
        backend.failWith(0);
        addPlace();
        assertNull(entry(serverDevice(), place.getId()));
    }

    /** Puts scheduled after failed ones keep an alarm per subscription with its latest data; the alarms bring both to the server. */
    @Test
    public void scheduledPutsKeepEachSubscription() throws Exception {
        register();
        Subscription home = addPlace(), office = addPlace();
        // The two office puts must share one alarm: the later one, to Office, replaces Shop. Home
        // keeps its own alarm with Garden.
        ProfileService.scheduleSubscriptionPut(app, renamed(home, "Garden"), 300000);
        ProfileService.scheduleSubscriptionPut(app, renamed(office, "Shop"), 300000);
        ProfileService.scheduleSubscriptionPut(app, renamed(office, "Office"), 300000);
        // Each scheduled PUTSUBSCRIPTION alarm's saved intent is replayed through send, as if the
        // alarm had fired; other alarms are left alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent fired = shadowOf(alarm.operation).getSavedIntent();
            if ((ACTION + "PUTSUBSCRIPTION").equals(fired.getAction())) {
                send("PUTSUBSCRIPTION", fired);
            }
        }
        assertEquals("Garden", entry(serverDevice(), home.getId()).getString("label"));
        assertEquals("Office", entry(serverDevice(), office.getId()).getString("label"));
    }

    private static Subscription renamed(Subscription subscription, String label) throws Exception {
        // The copy goes through asJSON, so renaming it leaves the original object untouched.
        Subscription copy = new Subscription(new JSONObject(subscription.asJSON().toString()));
        copy.setLabel(label);
        return copy;
    }

    /** A PUT with a stale ETag gets 412; the app resyncs the device and its change still reaches the server. */
    @Test
    public void staleETagResyncs() throws Exception {
        register();
        Subscription place = addPlace();
        // Overwriting the stored ETag makes the next PUT carry a value the server does not hold.
        ProfileManager.getInstance(app).device.setETag("\"stale\"");

        place.setLabel("Office");
        send("PUTSUBSCRIPTION", new Intent().putExtra("subscription", place));
        assertEquals("Office", entry(serverDevice(), place.getId()).getString("label"));
        // The resync replaced the stale ETag with the server's current one.
        assertFalse("\"stale\"".equals(ProfileManager.getInstance(app).device.getETag()));
    }

    /** A test alert request makes the backend push to the device's token; the push reaches the messaging service. */
    @Test
    public void testAlertPushReachesMessagingService() throws Exception {
        register();
        Subscription place = addPlace();
        List<String> announced = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Records the subscription id carried by each test-alert broadcast.
                announced.add(intent.getStringExtra("subcription:id"));
            }
        }, new IntentFilter("NotificationGenerator.TESTALERT_RECEIVED"));

        send("TESTSUBSCRIPTION", new Intent().putExtra("id", place.getId()));
        runStartedMessagingService();
        // Exactly one broadcast, naming this place, shows the push was handled as that place's
        // test alert.
        assertEquals(List.of(place.getId()), announced);
    }

    /** The service areas from the backend give the provider's content url and the state at a point inside only. */
    @Test
    public void serviceAreaResolvesInsideOnly() throws Throwable {
        ServiceAreaManager areas = ServiceAreaManager.getInstance(app);
        // One box from 52.4 to 52.6 north and 13.3 to 13.5 east, inside the seeded BE square from
        // 52 to 53 north and 13 to 14 east.
        LatLngBounds[] berlin = {new LatLngBounds(new LatLng(52.4, 13.3), new LatLng(52.6, 13.5))};
        areas.updateAreas2(berlin, 0);
        // The content url is the backend's base url followed by content/ and the provider id.
        assertEquals(List.of(backend.baseUrl() + "content/kwrn_de"), Arrays.asList(areas.getContentUrls(berlin)));
        assertEquals("BE", resolve(new LatLng(52.5, 13.4)).get("kwrn"));
        // 48.1 north, 11.6 east lies outside the BE square, so the resolved map is empty.
        assertTrue(resolve(new LatLng(48.1, 11.6)).isEmpty());
    }
}
