/*
 * Drives the spell plugin through MainActivity against a backend started by TestSupport. A feature
 * link turns the plugin on, the drawer shows its rows, the details screen sends reports carrying
 * the phone's geohash, the survey on the Home alert page posts answers, and the plugin list
 * switches the plugin off or removes it. FeatureToggles.pluginSpell,
 * ContentServiceFactory.instance and ResponseStore.instance are static and outlive a test, so
 * start resets them before building the activity and stop clears the flag again.
 * takePartWithPositioning leaves the plugin joined with positioning allowed, which a details
 * screen opened later and the survey both read back, and report blocks until the backend holds a
 * given number of responses.
 */
package de.fraunhofer.fokus.android.telderio.spell;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.await;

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
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.view.GravityCompat;
import androidx.fragment.app.Fragment;

import app.support.DeviceInfo;
import app.task.FeatureToggles;

import de.fraunhofer.fokus.android.telderio.geo.GeoHash;
import de.fraunhofer.fokus.android.telderio.spell.ui.ExtensionView;
import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;
import de.fraunhofer.fokus.android.telderio.ui.PluginListActivity;

import java.util.List;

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

/** The spell plugin: switched on by its feature link, reached from the drawer, its report, its survey on an alert's page, its list. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class PluginsTest {

    /**
     * Coarse then fine, in the order the details screen is expected to request them;
     * takePartWithPositioning compares them as a list, so the order matters.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Created in start and stopped in stop; its responses() list grows by one with each report or
     * survey sent.
     */
    private StandInBackend backend;
    private MainActivity activity;

    @Before
    public void start() throws Exception {
        // what an earlier test left: the feature's flag and the plugin's client and store
        FeatureToggles.pluginSpell = false;
        ContentServiceFactory.instance = null;
        ResponseStore.instance = null;
        // One provider area spanning longitude 13 to 14 and latitude 52 to 53, one incident whose
        // alert al-1 covers the Home point (13.4, 52.5), and this device with Home as its only
        // subscription, so the Home page has al-1 on which the survey can appear.
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-be\",\"priority\":1,"
                + "\"shorthand\":\"BE\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13,52],[14,52],[14,53],[13,53],[13,52]]]}}]}],"
                + "\"incidents\":[{\"id\":\"in-1\",\"provider_id\":\"kwrn_de\",\"alerts\":[{\"id\":\"al-1\",\"checksum\":\"c-1\",\"provider_id\":\"kwrn_de\","
                + "\"content_type\":\"warning\",\"severity\":\"severe\",\"event_type\":\"fire\",\"headline\":\"Large fire\",\"language\":\"en\",\"effective\":1,"
                + "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13.3,52.4],[13.5,52.4],[13.5,52.6],[13.3,52.6],[13.3,52.4]]]}}]}],"
                + "\"devices\":[{\"device_id\":\"" + DeviceInfo.getDeviceId(app) + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"home\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}}]}}]}");
        // commit writes synchronously, so the flag is stored before the activity is built.
        app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).edit().putBoolean("kwrn:pref:key:guide", false).commit();
        // The feature link opens MainActivity; await polls the flag instead of reading it once,
        // because it may only be set after setup returns.
        Uri link = Uri.parse(app.getString(R.string.app_url_scheme) + "://x-feature/project-spell");
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup().get();
        await(() -> FeatureToggles.pluginSpell);
        // The drawer gets its plugin rows only when it is opened, so it is opened before
        // pluginView and the first row's label are checked.
        openDrawer();
        assertEquals(View.VISIBLE, activity.drawerSettings.pluginView.getVisibility());
        assertEquals("SPELL reports", ((TextView) row(activity.drawerSettings.pluginList, 0).findViewById(R.id.settings_item_text)).getText().toString());
    }

    @After
    public void stop() {
        backend.stop();
        // Cleared here as well, so a test that ends with the plugin on does not leave it on for
        // the next test.
        FeatureToggles.pluginSpell = false;
    }

    /** Opens the drawer as a swipe would end, which hands it the plugins. */
    private void openDrawer() {
        // Closing first without animation makes the open a real change even when the drawer was
        // already open; idling the main looper then runs the work the open queued before the
        // caller looks at the drawer.
        activity.drawerLayout.closeDrawer(GravityCompat.START, false);
        activity.drawerLayout.openDrawer(GravityCompat.START, false);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Depth-first search of a view tree for a TextView whose text equals text exactly; it returns
     * false when no view in the tree matches.
     */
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

    /**
     * Passing null as convertView makes the adapter build a new row instead of reusing one the
     * ListView already shows.
     */
    private static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Clicks a drawer row of the plugin section and builds the screen it starts. */
    private <T extends android.app.Activity> ActivityController<T> clickPluginRow(int position, Class<T> screen) {
        ListView list = activity.drawerSettings.pluginList;
        list.performItemClick(row(list, position), position, position);
        // getNextStartedActivity takes the intent the click started, and the screen is built from
        // that same intent, so its extras reach the new activity.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(screen, started).setup();
    }

    /** The phone's position is 52.52 N, 13.40 E. */
    private void simulateFix() {
        // Stamped with the current wall time and elapsed realtime, so the fix's age is close to
        // zero by either clock.
        Location fix = new Location(LocationManager.NETWORK_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        ShadowLocationManager locations = shadowOf(app.getSystemService(LocationManager.class));
        // The provider is enabled first, then the fix is handed to whatever listens on the
        // LocationManager.
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        locations.simulateLocation(fix);
    }

    private static void assertAtFix(String geohash) {
        // decode yields latitude at index 0 and longitude at index 1; a 0.002 degree tolerance
        // allows for the rounding of the geohash cell around 52.52, 13.40.
        float[] position = GeoHash.decode(geohash);
        assertEquals(52.52, position[0], 0.002);
        assertEquals(13.40, position[1], 0.002);
    }

    private AlertDetailFragment page(String label) {
        // Returns the first alert page whose subscription label matches, or null while the pager
        // has not created it yet; callers poll it through await.
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AlertDetailFragment && label.equals(((AlertDetailFragment) fragment).subscription.getLabel())) {
                return (AlertDetailFragment) fragment;
            }
        }
        return null;
    }

    /** Taps the report row and the Snackbar's OK; returns when the stand-in backend holds that many reports. */
    private JSONObject report(PluginDetailsActivity details, int count) throws Exception {
        // The first click only shows the Snackbar; idling the looper lets it appear, so its action
        // view can then be found in the window's decor view.
        details.feedbackTitle.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        details.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        // Both conditions are needed: the response has arrived and the presenter holds a
        // feedbackId, so the caller sees the screen after the reply has been handled. count is
        // 1-based, so the newest response is at count - 1.
        await(() -> backend.responses().size() == count && details.presenter.feedbackId != null);
        List<String> responses = backend.responses();
        return new JSONObject(responses.get(count - 1));
    }

    /** Opens the details from the drawer, takes part and allows positioning, then leaves them. */
    private void takePartWithPositioning() {
        ActivityController<PluginDetailsActivity> controller = clickPluginRow(0, PluginDetailsActivity.class);
        PluginDetailsActivity details = controller.get();
        details.enableSwitch.performClick();
        // allowing positioning asks for the location permission, which the user grants
        details.locationSet.getChildAt(0).performClick();
        // The last request must name exactly the two location permissions, in that order.
        assertEquals(List.of(LOCATION), List.of(shadowOf(details).getLastRequestedPermission().requestedPermissions));
        shadowOf(app).grantPermissions(LOCATION);
        // Granting through the shadow only changes what permission checks return, so the result is
        // also handed to onRequestPermissionsResult, with both permissions granted.
        details.onRequestPermissionsResult(1080, LOCATION, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(details.locationSwitch.isChecked() && details.feedbackTitle.isEnabled());
        // The screen is destroyed, so whichever screen opens next starts from a new instance and
        // has to read the switches back.
        controller.pause().stop().destroy();
    }

    /**
     * The details keep their switches when opened again, send a report with the geohash of the fix, then acknowledge
     * it and offer to retract; past the retract window a report goes again.
     */
    @Test
    public void detailsSendReportOfPosition() throws Exception {
        takePartWithPositioning();
        ActivityController<PluginDetailsActivity> controller = clickPluginRow(0, PluginDetailsActivity.class);
        PluginDetailsActivity details = controller.get();
        // This is a second instance, so switches found set here were kept from the first screen,
        // not left on a live view.
        assertTrue(details.enableSwitch.isChecked() && details.locationSwitch.isChecked() && details.feedbackTitle.isEnabled());

        // The fix has to be in place before the report, because the report's geohash is compared
        // with it.
        simulateFix();
        JSONObject first = report(details, 1);
        assertEquals("report", first.getString("action"));
        assertEquals("spell", first.getString("recipient"));
        assertAtFix(first.getString("geohash"));

        // After a report the latest dialog is the acknowledgement, and the report row turns into a
        // disabled offer to retract.
        Dialog acknowledgement = ShadowDialog.getLatestDialog();
        assertTrue(acknowledgement.isShowing());
        assertTrue(containsText(acknowledgement.getWindow().getDecorView(), app.getString(R.string.spell_acknowledgement_text)));
        assertEquals(app.getString(R.string.spell_feedback_label_retract), details.feedbackTitle.getText().toString());
        assertEquals(app.getString(R.string.spell_feedback_description_retract), details.feedbackDescription.getText().toString());
        assertFalse(details.feedbackTitle.isEnabled());

        // the retract window has passed when the details open again
        controller.pause().stop().destroy();
        // Storing FEEDBACK_TIMEOUT plus one second in the past puts the last report outside the
        // retract window without waiting: with a timeout T, the stored time is now − T − 1000 ms.
        app.getSharedPreferences("spell", Context.MODE_PRIVATE).edit()
                .putLong("last_feedback_time", System.currentTimeMillis() - AlertConstants.FEEDBACK_TIMEOUT - 1000).commit();
        details = clickPluginRow(0, PluginDetailsActivity.class).get();
        assertEquals(app.getString(R.string.spell_feedback_description_send), details.feedbackDescription.getText().toString());
        JSONObject second = report(details, 2);
        // A report sent after the window carries a different responder from the first one.
        assertNotEquals(first.getString("responder"), second.getString("responder"));
    }

    /**
     * A place page's alert ends in the survey: q1 brings q3 and q4; send asks for positioning until
     * the details allow it, then posts the answers with the fix's geohash to the alert's response path.
     */
    @Test
    public void surveyOnAlertPageSendsAnswers() throws Exception {
        // The survey is there once extensionsLayout has exactly one child; page("Home") can be
        // null before that, so the null check comes first.
        await(() -> page("Home") != null && page("Home").placeDetailsView.extensionsLayout.getChildCount() == 1);
        LinearLayout extensions = page("Home").placeDetailsView.extensionsLayout;
        assertEquals(View.VISIBLE, extensions.getVisibility());
        ExtensionView survey = (ExtensionView) extensions.getChildAt(0);
        // q3 stays hidden until q1 is answered, and answering q1 with "somewhat" shows both q3 and
        // q4.
        assertEquals(View.GONE, survey.q3Layout.getVisibility());
        survey.q1SomewhatButton.performClick();
        assertEquals(View.VISIBLE, survey.q3Layout.getVisibility());
        assertEquals(View.VISIBLE, survey.q4Layout.getVisibility());
        survey.q2YesButton.performClick();
        survey.findViewById(R.id.q3_moderate).performClick();
        survey.q4NoButton.performClick();

        // Sending before positioning is allowed posts nothing; it shows the location constraint
        // text instead.
        survey.sendButton.performClick();
        assertEquals(app.getString(R.string.spell_survey_constraint_location), survey.surveyConstraint.getText().toString());
        assertEquals(View.VISIBLE, survey.surveyConstraint.getVisibility());
        // Positioning is allowed on the details screen, and then the same survey view is tapped
        // again, so it has to pick up the new setting when it sends.
        takePartWithPositioning();
        simulateFix();
        survey.sendButton.performClick();
        await(() -> backend.responses().size() == 1);
        JSONObject sent = new JSONObject(backend.responses().get(0));
        assertEquals("send", sent.getString("action"));
        assertEquals("al-1", sent.getString("alert"));
        assertEquals("in-1", sent.getString("incident"));
        assertAtFix(sent.getString("geohash"));
        JSONObject status = sent.getJSONObject("status");
        // Answers arrive as numbers: q1 somewhat as 2, q2 yes as 1, q3 moderate as 3, q4 no as 2.
        assertEquals(List.of(2, 1, 3, 2), List.of(status.getInt("q1"), status.getInt("q2"), status.getInt("q3"), status.getInt("q4")));
        // Sending the survey acknowledges nothing for this device.
        assertTrue(backend.acknowledged(DeviceInfo.getDeviceId(app)).isEmpty());
    }

    /** Switching the plugin off in the list takes the drawer's plugin section away. */
    @Test
    public void listSwitchesPluginOff() {
        ListView drawerList = activity.drawerSettings.pluginList;
        // The last drawer row opens the plugin list; counting from the end keeps the test apart
        // from how many plugin rows come before it.
        PluginListActivity list = clickPluginRow(drawerList.getAdapter().getCount() - 1, PluginListActivity.class).get();
        View pluginRow = list.list.getAdapter().getView(0, null, list.list);
        // The toggle clears the feature flag at once; after the drawer is opened again, the plugin
        // section is INVISIBLE rather than GONE.
        pluginRow.findViewById(R.id.toggle).performClick();
        assertFalse(FeatureToggles.pluginSpell);

        openDrawer();
        assertEquals(View.INVISIBLE, activity.drawerSettings.pluginView.getVisibility());
    }

    /** The list's remove button takes the plugin away; once its link brings it back, the row on screen removes it again. */
    @Test
    public void listRemovesPluginAgainAfterItsLink() throws Exception {
        ActivityController<PluginListActivity> controller = clickPluginRow(activity.drawerSettings.pluginList.getAdapter().getCount() - 1, PluginListActivity.class);
        PluginListActivity list = controller.get();
        // getChildAt reads the rows laid out on screen, so the looper is idled first to let the
        // list lay them out.
        shadowOf(Looper.getMainLooper()).idle();
        list.list.getChildAt(0).findViewById(R.id.remove).performClick();
        assertFalse(FeatureToggles.pluginSpell);
        assertEquals(View.VISIBLE, list.emptyView.getVisibility());

        // The list is only paused and stopped, not destroyed, so the same instance restarts later
        // and has to refresh its rows.
        controller.pause().stop();
        Uri link = Uri.parse(app.getString(R.string.app_url_scheme) + "://x-feature/project-spell");
        // A second MainActivity opened with the feature link switches the plugin back on.
        Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_VIEW, link)).setup();
        await(() -> FeatureToggles.pluginSpell);
        controller.restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        // The restarted list must show the returned plugin in a row whose remove button is enabled
        // again.
        assertTrue(list.list.getChildAt(0).findViewById(R.id.remove).isEnabled());
    }
}
