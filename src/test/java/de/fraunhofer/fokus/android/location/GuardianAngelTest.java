/*
 * Robolectric tests of the guardian angel: the drawer toggle, the location updates, the receivers
 * and the WorkManager work, checked against the subscription stored on the test backend. start()
 * builds the backend with the angel as the first subscription, resets WorkManager to run work
 * synchronously, grants location permissions and enables the network provider. Every test calls
 * start() first, and stop() ends the backend. The helpers read the angel back from the backend,
 * build fixes and wait, through TestSupport.await, for a fix to arrive.
 */
package de.fraunhofer.fokus.android.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.await;

import android.Manifest;
import android.app.Application;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.widget.TextView;

import androidx.work.Configuration;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import app.support.DeviceInfo;
import app.telderio.handlers.RequestCallback;

import de.fraunhofer.fokus.android.telderio.profile.ProfileService;
import de.fraunhofer.fokus.android.telderio.ui.widget.TelderioAppWidgetProvider;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import de.quadeza.telderio.MainActivity;
import de.quadeza.telderio.R;
import profile.ProfileManager;
import standin.StandInBackend;
import standin.TestSupport;

/** The guardian angel: switched on, a fix of the phone moves its subscription on the backend; the receivers set the updates up again; the widget. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GuardianAngelTest {

    /**
     * Tag under which the location update request work is looked up; workScheduled() filters by
     * it.
     */
    private static final String TAG = "de.fraunhofer.fokus.android.location.request.location.updates";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The id the app reports. The backend JSON keys the device by it, so both sides agree.
     */
    private final String deviceId = DeviceInfo.getDeviceId(app);
    private StandInBackend backend;
    private ShadowLocationManager locations;

    @After
    public void stop() {
        backend.stop();
    }

    /** The backend knows the device with an angel at (10, 53.5); the phone grants location and has a network fix provider. */
    private void start(boolean angelOn) throws Exception {
        // The angel must stay the first subscription, because angel() reads index 0. The area
        // spans 6–15 east and 47–55 north, so every fix the tests send lies inside it.
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-de\",\"priority\":1,"
                + "\"shorthand\":\"DE\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[6,47],[15,47],[15,55],[6,55],[6,47]]]}}]}],\"devices\":[{\"device_id\":\"" + deviceId + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"ga\",\"type\":0,\"enabled\":" + angelOn + ",\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.0,53.5]}},"
                + "{\"id\":\"home\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}}]}}]}");
        // as WorkManager's initializer does on a phone (once a process), with work run where it is enqueued
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        // All three location permissions are granted here; the widget test later takes the first
        // two away.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        // Network is the only provider enabled, matching the balanced accuracy request and the
        // NETWORK_PROVIDER fixes below.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private JSONObject angel() {
        try {
            // Any parse failure becomes an AssertionError, so callers inside await lambdas need no
            // checked exceptions.
            return new JSONObject(backend.deviceJson(deviceId)).getJSONArray("subscriptions").getJSONObject(0);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    private double angelLongitude() {
        // Coordinates are in GeoJSON order: index 0 is the longitude and index 1 the latitude.
        return angel().optJSONObject("geometry").optJSONArray("coordinates").optDouble(0);
    }

    private Location fix(double lat, double lon) {
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lon);
        // The checks allow 0.05 degrees, about 5.5 km of latitude, far more than a 30 m blur.
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        // Setting both the wall-clock time and the elapsed realtime to now makes the fix current.
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** Simulates a fix and waits until the angel on the backend is near it; the position is sent blurred by the fix's accuracy. */
    private void fixReachesBackend(double lat, double lon) throws Exception {
        locations.simulateLocation(fix(lat, lon));
        // Waits on the longitude only, then checks the latitude once the upload has arrived.
        await(() -> Math.abs(angelLongitude() - lon) < 0.05);
        assertEquals(lat, angel().getJSONObject("geometry").getJSONArray("coordinates").getDouble(1), 0.05);
    }

    private boolean workScheduled() {
        try {
            // Work counts as scheduled while any of it is in a state that is not finished, such as
            // enqueued, running or blocked. get() blocks on the future.
            return WorkManager.getInstance(app).getWorkInfosByTag(TAG).get().stream().anyMatch(info -> !info.getState().isFinished());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the services the app started, as Android would. */
    private void runStartedProfileServices() {
        // Drains every started service intent. Intents for other services are discarded;
        // ProfileService ones are created and run one by one with start id 1.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (ProfileService.class.getName().equals(started.getComponent().getClassName())) {
                Robolectric.buildService(ProfileService.class, started).create().startCommand(0, 1);
            }
        }
    }

    /** The drawer's toggle switches the angel on (enabled on the backend, work scheduled, fixes uploaded) and off (work cancelled, disabled). */
    @Test
    public void drawerToggleSwitchesAngelOnAndOff() throws Exception {
        start(false);
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
        app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).edit().putBoolean("kwrn:pref:key:guide", false).commit();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Waits until the drawer has the device and its toggle is enabled before flipping it.
        await(() -> activity.drawerSettings.device != null && activity.drawerSettings.guardianAngelToggle.isEnabled());

        activity.drawerSettings.guardianAngelToggle.setChecked(true);
        await(() -> {
            // Started services run inside the poll because Robolectric does not run them by
            // itself. The wait ends when the backend shows the angel enabled and the work is
            // pending.
            runStartedProfileServices();
            return angel().optBoolean("enabled") && workScheduled();
        });
        fixReachesBackend(52.52, 13.40);

        activity.drawerSettings.guardianAngelToggle.setChecked(false);
        await(() -> {
            runStartedProfileServices();
            return !angel().optBoolean("enabled") && !workScheduled();
        });
        // After switching off, a fix far from the last one must not reach the backend: the looper
        // idles two seconds and the longitude stays at 13.40.
        locations.simulateLocation(fix(48.14, 11.58));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(13.40, angelLongitude(), 0.05);
    }

    /**
     * After a reboot the boot receiver sets the updates up again. A fix without network makes the app wait for one;
     * when the system sends the network to the intent the app registered, the network receiver renews the updates,
     * which the system had dropped. Switching the angel off ends the wait.
     */
    @Test
    public void receiversSetUpdatesUpAgain() throws Exception {
        start(true);
        // Syncs the device first, so the enabled angel is known before the boot receiver runs.
        ProfileManager.getInstance(app).syncDevice(null);

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // A request on the network provider shows that the boot receiver registered the updates
        // again.
        await(() -> !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        fixReachesBackend(52.52, 13.40);

        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        Network network = connectivity.getActiveNetwork();
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // Clearing the active network info makes the app see no network for the next fix; network
        // and online are kept so it can be restored later.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        // the next fix comes after the updates' interval
        ShadowSystemClock.advanceBy(Duration.ofMinutes(4));
        locations.simulateLocation(fix(50.0, 8.0));
        // Without a network the app registers a pending intent for network callbacks, and exactly
        // one must appear.
        await(() -> shadowOf(connectivity).getNetworkCallbackPendingIntents().size() == 1);
        PendingIntent registered = shadowOf(connectivity).getNetworkCallbackPendingIntents().iterator().next();
        LocationManager system = app.getSystemService(LocationManager.class);
        // Removing every update through its pending intent leaves only the network receiver able
        // to bring the updates back.
        locations.getLocationUpdatePendingIntents().forEach(system::removeUpdates);
        assertTrue(locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Sends the registered intent with EXTRA_NETWORK set to the saved network, as the system
        // does on a callback. The network info is restored first, so the app sees itself online.
        registered.send(app, 0, new Intent().putExtra(ConnectivityManager.EXTRA_NETWORK, network));
        await(() -> !locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        fixReachesBackend(48.14, 11.58);

        // as the drawer's toggle does when the angel is switched off
        RequestCallback.stopLocationUpdates(app, (result, error) -> { });
        await(() -> locations.getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty()
                && shadowOf(connectivity).getNetworkCallbackPendingIntents().isEmpty());
    }

    /** The widget, updated as the launcher does, shows the last known position; without a location permission it shows none and doesn't fail. */
    @Test
    public void widgetShowsLastKnownPosition() throws Exception {
        start(true);
        // The last known fix is at 52.5167, 13.3833, and the widget shows three decimals, so it
        // reads 52.517, 13.383.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(52.5167, 13.3833));
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        // createWidget runs the provider's update as the launcher would, so the text is there
        // right after.
        int id = widgets.createWidget(TelderioAppWidgetProvider.class, R.layout.appwidget);
        assertEquals("52.517, 13.383", ((TextView) widgets.getViewFor(id).findViewById(R.id.location)).getText().toString());

        // Background location stays granted, but without fine and coarse the widget must fall back
        // to the no-location string.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        int other = widgets.createWidget(TelderioAppWidgetProvider.class, R.layout.appwidget);
        assertEquals(app.getString(R.string.widget_no_location), ((TextView) widgets.getViewFor(other).findViewById(R.id.location)).getText().toString());
    }
}
