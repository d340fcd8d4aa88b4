package de.fraunhofer.fokus.android.telderio.spell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import app.fetch.PlaceRequests;
import app.support.DeviceInfo;
import app.task.FeatureToggles;

import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;
import de.fraunhofer.fokus.android.telderio.ui.PluginListActivity;

import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import de.quadeza.telderio.MainActivity;
import de.quadeza.telderio.R;
import service.AlertConstants;
import service.ContentServiceFactory;
import service.ResponseStore;
import standin.StandInBackend;
import standin.TestSupport;

/** The spell plugin: switched on by its feature link, reached from the drawer, its report, its list. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PluginsTest {

    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBackend backend;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // what an earlier test left: the feature's flag and the plugin's client and store
        FeatureToggles.pluginSpell = false;
        ContentServiceFactory.instance = null;
        ResponseStore.instance = null;
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-be\",\"priority\":1,"
                + "\"shorthand\":\"BE\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13,52],[14,52],[14,53],[13,53],[13,52]]]}}]}],"
                + "\"devices\":[{\"device_id\":\"" + DeviceInfo.getDeviceId(app) + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"home\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}}]}}]}");
        app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).edit().putBoolean("kwrn:pref:key:guide", false).commit();
        Uri link = Uri.parse(app.getString(R.string.app_url_scheme) + "://x-feature/project-spell");
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        await(() -> FeatureToggles.pluginSpell);
        openDrawer();
        assertEquals(View.VISIBLE, activity.drawerSettings.pluginView.getVisibility());
        assertEquals("SPELL reports", ((TextView) row(activity.drawerSettings.pluginList, 0).findViewById(R.id.settings_item_text)).getText().toString());
    }

    @After
    public void stop() {
        backend.stop();
        FeatureToggles.pluginSpell = false;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    /** Opens the drawer as a swipe would end, which hands it the plugins. */
    private void openDrawer() {
        activity.drawerLayout.closeDrawer(GravityCompat.START, false);
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean containsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                if (containsText(((android.view.ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks a drawer row of the plugin section and builds the screen it starts. */
    private <T extends android.app.Activity> ActivityController<T> clickPluginRow(int position, Class<T> screen) {
        ListView list = activity.drawerSettings.pluginList;
        list.performItemClick(row(list, position), position, position);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** Taps the report row and the Snackbar's OK; returns when the stand-in backend holds that many reports. */
    private JSONObject report(PluginDetailsActivity details, int count) throws Exception {
        details.feedbackTitle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        details.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        await(() -> backend.responses().size() == count && details.presenter.feedbackId != null);
        List<String> responses = backend.responses();
        return new JSONObject(responses.get(count - 1));
    }

    /** The details send a report with the geohash of the fix, then acknowledge it and offer to retract; past the retract window a report goes again. */
    @Test
    public void detailsSendReportOfPosition() throws Exception {
        ActivityController<PluginDetailsActivity> controller = clickPluginRow(0, PluginDetailsActivity.class);
        PluginDetailsActivity details = controller.get();
        details.enableSwitch.performClick();
        // allowing positioning asks for the location permission, which the user grants
        details.locationSet.getChildAt(0).performClick();
        assertEquals(List.of(LOCATION), List.of(shadowOf(details).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(LOCATION);
        details.onRequestPermissionsResult(1080, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(details.locationSwitch.isChecked() && details.feedbackTitle.isEnabled());

        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.simulateLocation(fix);
        JSONObject first = report(details, 1);
        assertEquals("report", first.getString("action"));
        assertEquals("spell", first.getString("recipient"));
        float[] position = PlaceRequests.decodeGeohash(first.getString("geohash"));
        assertEquals(52.52, position[0], 0.002);
        assertEquals(13.40, position[1], 0.002);

        Dialog acknowledgement = ShadowDialog.getLatestDialog();
        assertTrue(acknowledgement.isShowing());
        assertTrue(containsText(acknowledgement.getWindow().getDecorView(), app.getString(R.string.spell_acknowledgement_text)));
        assertEquals(app.getString(R.string.spell_feedback_label_retract), details.feedbackTitle.getText().toString());
        assertEquals(app.getString(R.string.spell_feedback_description_retract), details.feedbackDescription.getText().toString());
        assertFalse(details.feedbackTitle.isEnabled());

        // the retract window has passed when the details open again
        controller.pause().stop().destroy();
        app.getSharedPreferences("spell", Context.MODE_PRIVATE).edit()
                .putLong("last_feedback_time", System.currentTimeMillis() - AlertConstants.FEEDBACK_TIMEOUT - 1000).commit();
        details = clickPluginRow(0, PluginDetailsActivity.class).get();
        assertEquals(app.getString(R.string.spell_feedback_description_send), details.feedbackDescription.getText().toString());
        JSONObject second = report(details, 2);
        assertNotEquals(first.getString("responder"), second.getString("responder"));
    }

    /** Switching the plugin off in the list takes the drawer's plugin section away. */
    @Test
    public void listSwitchesPluginOff() {
        ListView drawerList = activity.drawerSettings.pluginList;
        PluginListActivity list = clickPluginRow(drawerList.getAdapter().getCount() - 1, PluginListActivity.class).get();
        View pluginRow = list.list.getAdapter().getView(0, null, list.list);
        pluginRow.findViewById(R.id.toggle).performClick();
        assertFalse(FeatureToggles.pluginSpell);

        openDrawer();
        assertEquals(View.INVISIBLE, activity.drawerSettings.pluginView.getVisibility());
    }
}
