/*
 * Robolectric tests of syncing content against a local test backend. Each test starts the backend
 * with the JSON from data(), runs tasks through TestSupport.run (which returns a task's result or
 * throws its error), then checks the content database, the backend or the exception. The last two
 * tests drive OperationManager directly, checking that a throwing handler and concurrent
 * submissions don't leave later work unfinished.
 */
package app.fetch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.support.DeviceInfo;
import app.task.CompletionHandler;

import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;
import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.content.TopicDescription;
import de.fraunhofer.fokus.android.util.net.RestException;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;

import standin.StandInBackend;
import standin.TestSupport;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class ContentSyncTest {

    /**
     * Base64 image served as images/icon.png; the icon test compares the task's bytes with its
     * decoding.
     */
    private static final String ICON = "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC";

    /**
     * Every test must assign this before anything can fail, because stop() calls stop() on it
     * unconditionally.
     */
    private StandInBackend backend;

    /**
     * Builds a minimal warning alert whose headline is its id and whose checksum is "c-" plus the
     * id, so al-1 gets c-al-1. The geometry is inserted as raw JSON.
     */
    private static String alert(String id, String geometry) {
        return "{\"id\":\"" + id + "\",\"checksum\":\"c-" + id + "\",\"provider_id\":\"kwrn_de\",\"content_type\":\"warning\","
                + "\"headline\":\"" + id + "\",\"geometry\":" + geometry + "}";
    }

    /** A place in Berlin with two incidents over it, and a topic with one alert elsewhere. */
    static String data(String deviceId) {
        // Coordinates are longitude first. The square spans 13.3–13.5 east and 52.4–52.6 north, so
        // it covers the Home place at (13.4, 52.5) but not (10.0, 53.5).
        String square = "{\"type\":\"Polygon\",\"coordinates\":[[[13.3,52.4],[13.5,52.4],[13.5,52.6],[13.3,52.6],[13.3,52.4]]]}";
        // The service area covers 13–14 east and 52–53 north. The topic alert al-9 sits at (8,
        // 50), away from the square and Home, and the replace inserts a restriction to topic-1
        // before its headline. The device has a type 1 place subscription and a type 2
        // subscription to topic-1.
        return "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"longhand\":\"Germany\","
                + "\"areas\":[{\"id\":\"kwrn-be\",\"priority\":1,\"shorthand\":\"BE\",\"type\":\"active\","
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13,52],[14,52],[14,53],[13,53],[13,52]]]}}]}],"
                + "\"incidents\":[{\"id\":\"in-1\",\"provider_id\":\"kwrn_de\",\"alerts\":[" + alert("al-1", square) + "]},"
                + "{\"id\":\"in-2\",\"provider_id\":\"kwrn_de\",\"alerts\":[" + alert("al-2", square) + "]}],"
                + "\"topics\":[{\"id\":\"topic-1\",\"provider_id\":\"kwrn_de\",\"description\":{\"label\":\"Flood\",\"icon\":\"icon.png\"},"
                + "\"incidents\":[{\"id\":\"in-9\",\"alerts\":[" + alert("al-9", "{\"type\":\"Point\",\"coordinates\":[8.0,50.0]}")
                .replace("\"headline\"", "\"restriction\":{\"topics\":[\"topic-1\"]},\"headline\"") + "]}]}],"
                + "\"images\":{\"icon.png\":\"" + ICON + "\"},"
                + "\"devices\":[{\"device_id\":\"" + deviceId + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"place-1\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}},"
                + "{\"id\":\"topic-sub\",\"type\":2,\"topic_id\":\"topic-1\",\"provider_id\":\"kwrn_de\",\"enabled\":true}]}}]}";
    }

    @After
    public void stop() {
        backend.stop();
    }

    /** The start-up sync stores the place's and the topic's alerts; a later sync drops a removed incident. */
    @Test
    public void syncStoresAlertsAndDropsRemovedIncident() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        // data() keys the device entry by the id the app itself reports, so the backend's device
        // matches this app.
        backend = TestSupport.start(context, data(DeviceInfo.getDeviceId(context)));

        TestSupport.run(new InitialSyncTask(context));

        ContentManager content = ContentManager.getInstance(context);
        // (13.4, 52.5) lies in the square of al-1 and al-2; (10.0, 53.5) lies in neither.
        assertTrue(content.hasAlerts(13.4, 52.5));
        assertFalse(content.hasAlerts(10.0, 53.5));
        assertTrue(content.hasAlertsForTopic("topic-1"));
        assertArrayEquals(new CharSequence[]{"al-9"}, ContentDatabase.getInstance(context).getAlertIds("topic-1", null));
        assertEquals(2, ContentDatabase.getInstance(context).getAlerts(new CharSequence[]{"al-1", "al-2"}).length);

        // Running the same task again is the later sync. After it, in-2's alert al-2 must be gone
        // while al-1 remains.
        backend.removeIncident("in-2");
        TestSupport.run(new InitialSyncTask(context));

        Alert[] left = ContentDatabase.getInstance(context).getAlerts(new CharSequence[]{"al-1", "al-2"});
        // Mapping the remaining alerts to their ids makes the check fail both when al-2 survived
        // and when al-1 was lost.
        assertEquals(Arrays.asList("al-1"), Arrays.asList(Arrays.stream(left).map(Alert::getId).toArray()));
    }

    /** A topic's description and icon come from its provider; acknowledging an alert reaches the backend. */
    @Test
    public void topicDescriptionIconAndAcknowledge() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        String deviceId = DeviceInfo.getDeviceId(context);
        backend = TestSupport.start(context, data(deviceId));

        // The run result is an untyped Object, hence the casts. The label must come from the topic
        // description in data().
        TopicDescription description = (TopicDescription) TestSupport.run(TopicDescriptionTask.getInstance(context, "topic-1", "kwrn_de", null));
        assertEquals("Flood", description.asJSON().getString("label"));
        assertArrayEquals(Base64.getDecoder().decode(ICON), (byte[]) TestSupport.run(IconImageTask.getInstance(context, "topic-1", "kwrn_de", null)));

        // Acknowledging an existing alert yields TRUE and records al-1 under this device on the
        // backend. The unknown id al-404 must end in a RestException.
        assertEquals(Boolean.TRUE, TestSupport.run(AlertRequests.acknowledge(context, "kwrn_de", "in-1", "al-1")));
        assertEquals(Arrays.asList("al-1"), backend.acknowledged(deviceId));
        assertThrows(RestException.class, () -> TestSupport.run(AlertRequests.acknowledge(context, "kwrn_de", "in-1", "al-404")));
    }

    /** A server error ends the sync in a RestException, a stopped server in an IOException, a stalled one in a timeout. */
    @Test
    public void syncFailuresReachTheHandler() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        backend = TestSupport.start(context, data(DeviceInfo.getDeviceId(context)));
        // With every answer set to 500, the sync must fail with a RestException that carries that
        // status in statusCode.
        backend.failWith(500);
        RestException error = assertThrows(RestException.class, () -> TestSupport.run(new InitialSyncTask(context)));
        assertEquals(500, error.statusCode);

        // Once the backend is stopped nothing answers at all, and the sync must fail with an
        // IOException.
        backend.stop();
        assertThrows(IOException.class, () -> TestSupport.run(new InitialSyncTask(context)));

        // Port 0 lets the system pick a free port. The socket is never accepted from, so a
        // connection to it gets no reply and the sync runs into its read timeout;
        // try-with-resources closes the socket afterwards.
        try (ServerSocket stalled = new ServerSocket(0)) {
            // commit() writes synchronously, so the sync started next already reads the new
            // base_url.
            context.getSharedPreferences("kwrn:pref:id:server", Context.MODE_PRIVATE).edit()
                    .putString("base_url", "https://localhost:" + stalled.getLocalPort() + "/").commit();
            assertThrows(SocketTimeoutException.class, () -> TestSupport.run(new InitialSyncTask(context)));
        }
    }

    /** A handler that throws leaves its manager notifying the handlers after it. */
    @Test
    public void throwingHandlerLeavesLaterHandlersNotified() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        backend = TestSupport.start(context, data(DeviceInfo.getDeviceId(context)));
        OperationManager manager = OperationManager.createAnonymous();
        CountDownLatch thrown = new CountDownLatch(1);
        manager.submitWithHandler(TopicDescriptionTask.getInstance(context, "topic-1", "kwrn_de", null), Long.MAX_VALUE, new CompletionHandler<Object>() {
            @Override
            public void onSuccess2(Object result) {
                // Counts down before throwing, so the wait below proves the handler really ran and
                // threw.
                thrown.countDown();
                throw new IllegalStateException("screen gone");
            }

            @Override
            public void onFailure2(Object result, Throwable error) {
            }
        });
        assertTrue(thrown.await(60, TimeUnit.SECONDS));

        // A second submission on the same manager must still reach its handler, by success or
        // failure, within 60 seconds. A manager stuck after the earlier exception fails this wait.
        CountDownLatch notified = new CountDownLatch(1);
        manager.submitWithHandler(IconImageTask.getInstance(context, "topic-1", "kwrn_de", null), Long.MAX_VALUE, new CompletionHandler<Object>() {
            @Override
            public void onSuccess2(Object result) {
                notified.countDown();
            }

            @Override
            public void onFailure2(Object result, Throwable error) {
                notified.countDown();
            }
        });
        assertTrue(notified.await(60, TimeUnit.SECONDS));
        manager.close();
    }

    /** A handler submitted straight to the completor while another thread submits on the same manager: both end. */
    @Test
    public void completorSubmitBesideSubmitEnds() throws Throwable {
        Context context = RuntimeEnvironment.getApplication();
        backend = TestSupport.start(context, data(DeviceInfo.getDeviceId(context)));
        OperationManager manager = OperationManager.createAnonymous();
        // preparing tells the main thread that prepare() has started; prepared keeps prepare()
        // waiting until the direct thread is blocked.
        CountDownLatch preparing = new CountDownLatch(1);
        CountDownLatch prepared = new CountDownLatch(1);
        // submit prepares the request under the class lock
        Request<Object> slow = new Request<Object>() {
            @Override
            public void prepare() {
                preparing.countDown();
                try {
                    // Waits for the main thread to release it, so the lock stays held while the
                    // other thread tries to submit.
                    prepared.await();
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
        };
        // Overrides nothing; it exists only to be handed to the completor.
        Request<Object> other = new Request<Object>() {
        };
        CompletionHandler<Object> handler = new CompletionHandler.NoOpHandler<>();
        Thread submitter = new Thread(() -> manager.submit(slow));
        Thread direct = new Thread(() -> manager.submitToCompletor(other, 0L, handler));
        submitter.start();
        // Starting direct only after prepare() has begun makes sure it arrives while the lock is
        // held.
        preparing.await();
        direct.start();
        // BLOCKED means direct is waiting for a monitor, which is the lock submit holds; only then
        // is prepare() allowed to finish.
        while (direct.getState() != Thread.State.BLOCKED) {
            Thread.sleep(10);
        }
        prepared.countDown();
        // The joins have a time limit, so a deadlock shows up as a live thread in the assertion
        // below instead of a hung test.
        submitter.join(10000);
        direct.join(10000);
        assertFalse(submitter.isAlive() || direct.isAlive());
        manager.close();
    }
}
