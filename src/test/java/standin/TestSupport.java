/*
 * Gives each test a clean app state and helpers that wait on the app's background work. start
 * waits for earlier operations to finish, clears the app's singletons, the Request cache and the
 * LocalBroadcastManager instance, then starts the backend and writes its base URL into the server
 * preferences, so it must run before any activity launches. await drives the Robolectric main
 * looper while real threads do the network work, and run submits one Request through the shared
 * OperationManager and blocks until its handler answers.
 */
package standin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.fetch.OperationManager;
import app.fetch.Request;
import app.notification.NotificationRingerHelper;
import app.task.CompletionHandler;

import de.fraunhofer.fokus.android.location.LocationUpdatesManager;
import de.fraunhofer.fokus.android.location.LocationUpdatesRegistry;
import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;
import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaManager;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import profile.ProfileManager;

/** Starts the stand-in backend for a test and runs the app's operations as its screens do. */
public final class TestSupport {

    /** Forgets the singletons of an earlier test, then points the app at a new backend. */
    public static StandInBackend start(Context context, String data) throws Exception {
        // an earlier test's operations that still run would make its singletons again
        for (int i = 0; i < 100 && busy(); i++) {
            // At most 100 waits of 100 ms, about 10 seconds; if work still runs after that, the
            // reset goes ahead anyway.
            Thread.sleep(100);
        }
        // Each instance field is cleared so no object holding the earlier test's data or backend
        // address is reused.
        ContentManager.instance = null;
        ContentDatabase.instance = null;
        ProfileManager.instance = null;
        ServiceAreaManager.instance = null;
        ServiceAreaStore.instance = null;
        LocationUpdatesRegistry.instance = null;
        LocationUpdatesManager.instance = null;
        NotificationRingerHelper.instance = null;
        // The static field cache is reached by reflection and cleared as a Map; renaming that
        // field fails every test here with NoSuchFieldException.
        Field cache = Request.class.getDeclaredField("cache");
        cache.setAccessible(true);
        ((Map) cache.get(null)).clear();
        // the broadcast manager of an earlier test still holds that test's receivers
        Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        // With the static mInstance null, LocalBroadcastManager.getInstance builds a new manager
        // that has no receivers.
        broadcasts.set(null, null);
        StandInBackend backend = StandInBackend.start(data);
        // commit writes synchronously, so the base URL is in place before the caller launches an
        // activity.
        context.getSharedPreferences("kwrn:pref:id:server", Context.MODE_PRIVATE).edit()
                .putString("base_url", backend.baseUrl()).commit();
        return backend;
    }

    /** Whether an operation manager or the AsyncTask pool still runs an operation. */
    private static boolean busy() {
        // A set, because one manager may serve several operations and also be the shared or
        // internal one; the map is copied while holding the OperationManager class lock and
        // iterated outside it.
        Set<OperationManager> managers = new HashSet<>();
        synchronized (OperationManager.class) {
            managers.addAll(OperationManager.managersByOperation.values());
        }
        managers.add(OperationManager.sharedInstance);
        managers.add(OperationManager.internalInstance);
        for (OperationManager manager : managers) {
            // A shared or internal instance that was never created is null and skipped; both the
            // executor and the completor pools are checked.
            if (manager != null && (manager.executor.getActiveCount() > 0 || manager.completor.getActiveCount() > 0)) {
                return true;
            }
        }
        return ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0;
    }

    /** Runs the main looper until the condition holds; background work runs on real threads. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 1200 rounds: each advances Robolectric's clock by 50 ms, running the main-looper
        // tasks due, then sleeps 50 ms of real time for background threads, so a timeout comes
        // after at least a minute.
        for (int i = 0; i < 1200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        // A last idle runs what the final round posted, and the condition is checked once more so
        // a timeout fails with the message below.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Submits through the shared manager with a completion handler; returns the result or throws the failure. */
    public static Object run(Request request) throws Throwable {
        // Slot 0 receives the result, slot 1 the error; countDown in the handler and await here
        // make these writes visible to the waiting thread.
        final Object[] outcome = new Object[2];
        final CountDownLatch done = new CountDownLatch(1);
        OperationManager.getShared().submitWithHandler(request, request.ttl, new CompletionHandler<Object>() {
            @Override
            public void onSuccess2(Object result) {
                outcome[0] = result;
                done.countDown();
            }

            @Override
            public void onFailure2(Object result, Throwable error) {
                outcome[1] = error;
                done.countDown();
            }
        });
        // Waits at most 60 seconds, so a handler that never calls back fails the test instead of
        // hanging it.
        if (!done.await(60, TimeUnit.SECONDS)) {
            throw new AssertionError("operation did not finish");
        }
        if (outcome[1] != null) {
            // The failure is rethrown as it is, keeping its own type; onFailure2 with a null error
            // makes run return null as if it had succeeded.
            throw (Throwable) outcome[1];
        }
        return outcome[0];
    }
}
