package de.fraunhofer.fokus.android.location;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import app.support.DeviceInfo;

import java.time.Duration;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowLocationManager;

import profile.ProfileManager;
import standin.StandInBackend;
import standin.TestSupport;

/** The guardian angel: with it switched on, a location fix of the phone moves its subscription on the backend. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class GuardianAngelTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBackend backend;

    @After
    public void stop() {
        backend.stop();
    }

    @Test
    public void locationFixMovesGuardianAngel() throws Exception {
        String deviceId = DeviceInfo.getDeviceId(app);
        backend = TestSupport.start(app, "{\"devices\":[{\"device_id\":\"" + deviceId + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"ga\",\"type\":0,\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[10.0,53.5]}}]}}]}");
        ProfileManager.getInstance(app).syncDevice(null);
        // as WorkManager's initializer does on a phone, with work run where it is enqueued
        WorkManager.initialize(app, new Configuration.Builder().setExecutor(Runnable::run).build());
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        ShadowLocationManager locations = shadowOf((LocationManager) app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);

        Boolean[] started = new Boolean[1];
        LocationUpdatesRegistry.getInstance(app).setupLocationUpdates().subscribe(ok -> started[0] = ok);
        for (int i = 0; i < 600 && started[0] == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertEquals(Boolean.TRUE, started[0]);
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setAccuracy(30);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(fix);

        JSONArray position = null;
        for (int i = 0; i < 600 && position == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
            JSONArray coordinates = new JSONObject(backend.deviceJson(deviceId)).getJSONArray("subscriptions")
                    .getJSONObject(0).getJSONObject("geometry").getJSONArray("coordinates");
            if (coordinates.getDouble(0) != 10.0) {
                position = coordinates;
            }
        }
        // the position is sent blurred by the fix's accuracy, never far from it
        assertEquals(13.40, position.getDouble(0), 0.05);
        assertEquals(52.52, position.getDouble(1), 0.05);
    }
}
