/*
 * Covers the screens beside the place page that show alerts: the Home page for an alert with an
 * unknown event code, the warning map with a point alert and its marker, a topic's alert list
 * leading to alert details, and row recycling in the topic list. The backend holds three incidents
 * around Home (two area alerts and one point alert), a topic with two distant alerts, a topic
 * without alerts, and this device subscribed to Home and to both topics. start waits only for
 * Home's alerts; the topic tests move the pager to page 0 and wait for TopicListFragment
 * themselves. openRow keeps the last details controller in opened so that a test can close it.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.await;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.fetch.OperationManager;
import app.support.DeviceInfo;
import app.ui.detail.TopicListFragment;

import com.google.android.gms.maps.model.Marker;

import de.fraunhofer.fokus.android.telderio.content.Alert;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.fakes.RoboMenuItem;

import de.quadeza.telderio.MainActivity;
import de.quadeza.telderio.R;
import standin.StandInBackend;
import standin.TestSupport;

/** The screens that show alerts beside the place page: the warning map, a topic's alert list and an alert's details. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class AlertScreensTest {

    /**
     * Covers Home (13.4, 52.5), so al-1 and al-2, which use it, both land on the Home page.
     */
    private static final String AREA = "{\"type\":\"Polygon\",\"coordinates\":[[[13.3,52.4],[13.5,52.4],[13.5,52.6],[13.3,52.6],[13.3,52.4]]]}";

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBackend backend;
    private String deviceId;
    private MainActivity activity;

    /**
     * Every alert gets effective 1760000000 unless the caller rewrites it; fields supplies type,
     * severity, event and headline.
     */
    private static String alert(String id, String fields, String geometry) {
        return "{\"id\":\"" + id + "\",\"checksum\":\"c-" + id + "\",\"provider_id\":\"kwrn_de\",\"language\":\"en\",\"effective\":1760000000,"
                + fields + ",\"geometry\":" + geometry + "}";
    }

    /**
     * GeoJSON order: longitude first, then latitude.
     */
    private static String point(double lng, double lat) {
        return "{\"type\":\"Point\",\"coordinates\":[" + lng + "," + lat + "]}";
    }

    @Before
    public void start() throws Exception {
        deviceId = DeviceInfo.getDeviceId(app);
        // Shared by the topic alerts: the restriction to topic-1 puts them under Flood watch
        // rather than on a place.
        String topic = "\"restriction\":{\"topics\":[\"topic-1\"]},\"content_type\":\"warning\",\"severity\":\"moderate\",\"event_type\":\"Flood\"";
        // al-3 is a point at (13.45, 52.55) for the map's marker. al-10 is rewritten to effective
        // 1760000100, 100 after al-9, and the topic list is expected to show it first. topic-2 has
        // no incidents, so its row is the grey one.
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-be\",\"priority\":1,"
                + "\"shorthand\":\"BE\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13,52],[14,52],[14,53],[13,53],[13,52]]]}}]}],"
                + "\"incidents\":["
                + "{\"id\":\"in-1\",\"provider_id\":\"kwrn_de\",\"alerts\":[" + alert("al-1",
                        "\"content_type\":\"warning\",\"severity\":\"severe\",\"event_code\":\"unheard\",\"headline\":\"Strange event\"", AREA) + "]},"
                + "{\"id\":\"in-2\",\"provider_id\":\"kwrn_de\",\"alerts\":[" + alert("al-2",
                        "\"content_type\":\"warning\",\"severity\":\"moderate\",\"event_type\":\"Gas leak\",\"headline\":\"Gas leak\"", AREA) + "]},"
                + "{\"id\":\"in-3\",\"provider_id\":\"kwrn_de\",\"alerts\":[" + alert("al-3",
                        "\"content_type\":\"warning\",\"severity\":\"severe\",\"event_code\":\"crime\",\"headline\":\"Burglary\"", point(13.45, 52.55)) + "]}],"
                + "\"topics\":[{\"id\":\"topic-1\",\"provider_id\":\"kwrn_de\",\"description\":{\"label\":\"Flood watch\"},"
                + "\"incidents\":[{\"id\":\"in-9\",\"alerts\":["
                + alert("al-9", topic + ",\"headline\":\"Rising water\",\"acknowledgeable\":true", point(8.0, 50.0)) + ","
                + alert("al-10", topic + ",\"headline\":\"Dyke closed\"", point(8.1, 50.1)).replace("1760000000", "1760000100") + "]}]},"
                + "{\"id\":\"topic-2\",\"provider_id\":\"kwrn_de\",\"description\":{\"label\":\"Storm watch\"},\"incidents\":[]}],"
                + "\"devices\":[{\"device_id\":\"" + deviceId + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"home\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":" + point(13.4, 52.5) + "},"
                + "{\"id\":\"flood\",\"type\":2,\"topic_id\":\"topic-1\",\"provider_id\":\"kwrn_de\",\"enabled\":true},"
                + "{\"id\":\"storm\",\"type\":2,\"topic_id\":\"topic-2\",\"provider_id\":\"kwrn_de\",\"enabled\":true}]}}]}");
        app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).edit().putBoolean("kwrn:pref:key:guide", false).commit();
        activity = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Only Home's alerts are awaited here; topic data may still be loading when a test begins.
        await(() -> home() != null && home().alerts != null);
    }

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Returns the first fragment of the given type, or null while none exists; for
     * AlertDetailFragment only the Home page qualifies, so home() skips the pages of other
     * subscriptions.
     */
    private <T extends Fragment> T fragment(Class<T> type) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && (type != AlertDetailFragment.class
                    || "Home".equals(((AlertDetailFragment) fragment).subscription.getLabel()))) {
                return type.cast(fragment);
            }
        }
        return null;
    }

    private AlertDetailFragment home() {
        return fragment(AlertDetailFragment.class);
    }

    private static List<String> ids(Alert[] alerts) {
        // Null alerts become an empty list, so a wait can call contains before any data has
        // arrived.
        return alerts == null ? List.of() : Arrays.stream(alerts).map(Alert::getId).collect(Collectors.toList());
    }

    /** An alert whose event has neither a type nor a known code shows on its place page with the "other" event text. */
    @Test
    public void unknownEventShowsAsOtherEvent() {
        AlertDetailFragment home = home();
        // al-1 is current on Home; its event has no event_type and its event_code "unheard" is not
        // a known code, so the status label shows the other-event text.
        assertEquals(List.of("al-1", "al-2"), ids(home.alerts));
        assertEquals("al-1", home.currentAlert.getId());
        assertEquals(app.getString(R.string.eventstring_other), home.placeDetailsView.statusLabel.getText().toString());
    }

    /** The warning map opened from the main screen marks the point alert in view; tapping the marker lists it with the areas around it; flung down, the list gives the map the front again. */
    @Test
    public void warningMapMarksPointAlertsAndListsTappedOnes() throws Exception {
        // A RoboMenuItem carrying only the id is enough for onOptionsItemSelected; the intent it
        // starts is then used to build the map screen.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.action_interactive_map));
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(WarningMapActivity.class.getName(), intent.getComponent().getClassName());
        WarningMapActivity map;
        // the camera settles twice (set up, then moved) before the operations' expiry thread runs: the second load replaces the first
        synchronized (OperationManager.class) {
            map = Robolectric.buildActivity(WarningMapActivity.class, intent).setup().get();
        }
        // Only al-3 is a point, so exactly one marker is expected, at al-3's latitude 52.55.
        await(() -> map.mapController != null && map.mapController.getMarkers().size() == 1);
        Marker marker = map.mapController.getMarkers().get(0);
        assertEquals(52.55, marker.getPosition().latitude, 1e-6);
        // The tap lists al-3 together with al-1 and al-2, whose area covers the same spot.
        map.mapController.performMarkerClick(marker);
        await(() -> ids(map.placeDetailsView.warnings).contains("al-3"));
        assertTrue(ids(map.placeDetailsView.warnings).containsAll(List.of("al-1", "al-2")));

        // the fling moves on frames; each computeScroll steps it as drawing would
        map.scrollView.fling(-20000);
        // The parent is read once; the map has the front when it is its parent's last child, since
        // later children are drawn on top.
        ViewGroup front = (ViewGroup) map.backgroundMap.getParent();
        await(() -> {
            // No frames are drawn, so each poll calls computeScroll to move the fling on; the wait
            // ends once the map is in front and the list's warnings have gone back to null.
            map.scrollView.computeScroll();
            return front.getChildAt(front.getChildCount() - 1) == map.backgroundMap && map.placeDetailsView.warnings == null;
        });
    }

    /** A topic with two alerts opens its alert list; a row opens that alert's details, which acknowledge it, and the other alert is shared; closed, the details let their map go. */
    @Test
    public void topicAlertRowOpensDetailsThatAcknowledgeAndShare() throws Exception {
        // Page 0 holds the topic list; a row can open only after topic-1's alert info has loaded.
        activity.viewPager.setCurrentItem(0);
        await(() -> fragment(TopicListFragment.class) != null && fragment(TopicListFragment.class).alertInfos.get("topic-1") != null);
        TopicListFragment topics = fragment(TopicListFragment.class);
        // Row 0 is expected to be topic-1, since the list it opens holds that topic's two alerts.
        topics.onItemClick(topics.listView, null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopicAlertListActivity.class.getName(), intent.getComponent().getClassName());
        TopicAlertListActivity list = Robolectric.buildActivity(TopicAlertListActivity.class, intent).setup().get();
        await(() -> list.adapter.getCount() == 2);
        // Newest first: al-10 (1760000100) comes before al-9 (1760000000).
        assertEquals(List.of("al-10", "al-9"), ids(list.adapter.alerts));

        // Row 1 is al-9, which is acknowledgeable, so its action offers to acknowledge.
        AlertDetailsActivity details = openRow(list, 1);
        assertEquals("Rising water", details.alert.getHeadline());
        assertEquals(app.getString(R.string.acknowledge_message), details.actionMenu.labelView.getText().toString());
        details.actionMenu.performClick();
        await(() -> backend.acknowledged(deviceId).contains("al-9") && details.alert.isRead());

        // al-10 has no acknowledgeable field, so its action shares instead.
        AlertDetailsActivity other = openRow(list, 0);
        assertEquals("Dyke closed", other.alert.getHeadline());
        other.actionMenu.performClick();
        Intent chooser = shadowOf(other).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertTrue(((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).contains("Dyke closed"));

        // opened now holds the second details screen; destroying it must carry through to its map
        // view's lifecycle.
        opened.pause().stop().destroy();
        assertEquals("destroyed", other.warningMap.mapView.getLifecycleState());
    }

    /** A topic's row that the list takes back from a topic without alerts, and so grey, is drawn as a fresh row is. */
    @Test
    public void recycledTopicRowLosesTheGreyOfATopicWithoutAlerts() throws Exception {
        activity.viewPager.setCurrentItem(0);
        // Both topics' alert info and descriptions must be loaded before rows are built, or
        // neither row would show the final state being compared.
        await(() -> fragment(TopicListFragment.class) != null && fragment(TopicListFragment.class).alertInfos.size() == 2
                && fragment(TopicListFragment.class).topicDescriptions.get("topic-1") != null
                && fragment(TopicListFragment.class).topicDescriptions.get("topic-2") != null);
        ListView rows = fragment(TopicListFragment.class).listView;
        // A row built without convertView serves as the reference.
        View fresh = rows.getAdapter().getView(0, null, rows);
        // as the list does when it scrolls: the storm row's view comes back for the flood topic
        View recycled = rows.getAdapter().getView(0, rows.getAdapter().getView(1, null, rows), rows);
        // Row 1 is the storm topic, which has no alerts; its view is reused for row 0, so the
        // adapter has to reset both the label and the sublabel colour, not only the one it greyed.
        assertEquals(((TextView) fresh.findViewById(R.id.label)).getCurrentTextColor(), ((TextView) recycled.findViewById(R.id.label)).getCurrentTextColor());
        assertEquals(((TextView) fresh.findViewById(R.id.sublabel)).getCurrentTextColor(), ((TextView) recycled.findViewById(R.id.sublabel)).getCurrentTextColor());
    }

    /** The details screen opened last. */
    private ActivityController<AlertDetailsActivity> opened;

    /**
     * Clicks the row, builds the details screen from the intent that started, keeps its controller
     * in opened for the caller to close, and waits until the screen's alert has loaded.
     */
    private AlertDetailsActivity openRow(TopicAlertListActivity list, int row) throws Exception {
        ListView rows = list.listView;
        rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
        Intent intent = shadowOf(list).getNextStartedActivity();
        opened = Robolectric.buildActivity(AlertDetailsActivity.class, intent).setup();
        AlertDetailsActivity details = opened.get();
        await(() -> details.alert != null);
        return details;
    }
}
