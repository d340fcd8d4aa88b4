/*
 * Checks that followed topics, which are subscriptions of type 2, can be switched off and removed
 * from the topic list reached through the drawer. The test starts its own backend with one place
 * and two topics, each built by topic with one incident and one alert. It then opens the main
 * screen's topic page so that the topics' alerts and descriptions are stored in ContentDatabase.
 * Each action is checked against the backend's device JSON, the list's rows, and the stored rows
 * counted by rows. A final check runs against the main screen after a restart.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static standin.TestSupport.await;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import app.support.DeviceInfo;

import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;


import org.junit.After;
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

/** The topic list opened from the drawer: switch a followed topic off, remove another. */
@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public class TopicListTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInBackend backend;

    @After
    public void stop() {
        backend.stop();
    }

    /**
     * Builds one topic as JSON. The incident and alert ids derive from the topic id (topic-1 gives
     * in-topic-1 and al-topic-1), and the alert's restriction names that topic, so stored rows can
     * be matched by topic id.
     */
    private static String topic(String id, String label) {
        return "{\"id\":\"" + id + "\",\"provider_id\":\"kwrn_de\",\"description\":{\"label\":\"" + label + "\"},\"incidents\":[{\"id\":\"in-" + id
                + "\",\"alerts\":[{\"id\":\"al-" + id + "\",\"checksum\":\"c\",\"provider_id\":\"kwrn_de\",\"content_type\":\"warning\",\"headline\":\"" + label
                + "\",\"restriction\":{\"topics\":[\"" + id + "\"]},\"geometry\":{\"type\":\"Point\",\"coordinates\":[8.0,50.0]}}]}]}";
    }

    /**
     * Counts the rows of table that match where, with its single ? bound to topicId, in the app's
     * ContentDatabase.
     */
    private static long rows(String table, String where, String topicId) {
        return DatabaseUtils.queryNumEntries(ContentDatabase.getInstance(RuntimeEnvironment.getApplication()).database, table, where, new String[]{topicId});
    }

    /**
     * Both topics are listed; one switched off shows disabled on the backend; then both are removed with the buttons on
     * screen, one after the other, and go from the backend, the list, their stored rows and the main screen.
     */
    @Test
    public void switchesOffAndRemovesFollowedTopics() throws Exception {
        String deviceId = DeviceInfo.getDeviceId(app);
        backend = TestSupport.start(app, "{\"service_areas\":[{\"provider_id\":\"kwrn_de\",\"shorthand\":\"KWRN\",\"areas\":[{\"id\":\"kwrn-be\",\"priority\":1,"
                + "\"shorthand\":\"BE\",\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13,52],[14,52],[14,53],[13,53],[13,52]]]}}]}],"
                + "\"topics\":[" + topic("topic-1", "Flood watch") + "," + topic("topic-2", "Storm watch") + "],"
                + "\"devices\":[{\"device_id\":\"" + deviceId + "\",\"device\":{\"handle\":null,\"subscriptions\":["
                + "{\"id\":\"home\",\"type\":1,\"label\":\"Home\",\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[13.4,52.5]}},"
                + "{\"id\":\"flood\",\"type\":2,\"label\":\"Flood watch\",\"topic_id\":\"topic-1\",\"provider_id\":\"kwrn_de\",\"enabled\":true},"
                + "{\"id\":\"storm\",\"type\":2,\"label\":\"Storm watch\",\"topic_id\":\"topic-2\",\"provider_id\":\"kwrn_de\",\"enabled\":true}]}}]}");
        app.getSharedPreferences("kwrn:pref:key:guide", Context.MODE_PRIVATE).edit().putBoolean("kwrn:pref:key:guide", false).commit();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
        MainActivity activity = main.get();
        // The test waits until the pager holds three pages before selecting the first one.
        await(() -> activity.pagerAdapter.getCount() == 3);
        // the topic page loads the topics' alerts and descriptions
        activity.viewPager.setCurrentItem(0);
        // Only topic-2 is counted. One incident row and one description row show that the topic
        // page has finished storing what it loaded.
        await(() -> rows("incident_index", "topic = ?", "topic-2") == 1
                && rows("topic_descriptions", "id = ?", "topic-2") == 1);

        ListView drawerTopics = activity.drawerSettings.topicList;
        // The last row of the drawer's topic list opens the topic list.
        int edit = drawerTopics.getAdapter().getCount() - 1;
        activity.drawerSettings.onItemClick(drawerTopics, null, edit, edit);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TopicListActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<TopicListActivity> controller = Robolectric.buildActivity(TopicListActivity.class, intent).setup();
        TopicListActivity list = controller.get();
        // Both followed topics are listed.
        assertEquals(2, list.adapter.getCount());

        // Row 0 is Flood watch. A view from row is detached but carries the adapter's wiring, so
        // unchecking its toggle must still disable the subscription on the backend.
        row(list, 0).toggle.setChecked(false);
        // This substring check depends on the backend writing the subscription's keys in exactly
        // this order and without spaces.
        await(() -> backend.deviceJson(deviceId).contains("\"id\":\"flood\",\"type\":2,\"label\":\"Flood watch\",\"topic_id\":\"topic-1\",\"provider_id\":\"kwrn_de\",\"enabled\":false"));

        // This time the button on the laid-out row is clicked, as on screen, and it removes Flood
        // watch.
        shown(list, 0).removeButton.performClick();
        // the list shows one row once the removal's callback has refreshed it: the other topic, whose button takes a tap
        await(() -> !backend.deviceJson(deviceId).contains("\"flood\"") && list.listView.getChildCount() == 1
                && "Storm watch".equals(shown(list, 0).label.getText().toString()));
        // The remaining row must be Storm watch, still on, with its remove button enabled.
        assertTrue(shown(list, 0).toggle.isChecked() && shown(list, 0).removeButton.isEnabled());
        shown(list, 0).removeButton.performClick();
        // After the second removal the backend holds no storm subscription and the list has no
        // children.
        await(() -> !backend.deviceJson(deviceId).contains("\"storm\"") && list.listView.getChildCount() == 0);
        // Removing the topic must also clear its stored incident and description rows.
        await(() -> rows("incident_index", "topic = ?", "topic-2") == 0 && rows("topic_descriptions", "id = ?", "topic-2") == 0);

        controller.pause().stop().destroy();
        // The list is destroyed, and the main screen goes through stop and restart so that it
        // reloads.
        main.pause().stop().restart().resume();
        // No type 2 subscriptions remain, and the drawer's topic list shows two rows.
        await(() -> activity.device.getSubscriptionCount(2) == 0 && activity.drawerSettings.topicList.getAdapter().getCount() == 2);
    }

    /** The row that the list shows at a position, laid out as on screen. */
    private static TopicListActivity.SubscriptionAdapter.ViewHolder shown(TopicListActivity list, int position) {
        // Idling the main looper first lets pending layout and adapter refreshes run, so the child
        // at this position reflects the latest data.
        shadowOf(Looper.getMainLooper()).idle();
        return (TopicListActivity.SubscriptionAdapter.ViewHolder) list.listView.getChildAt(position).getTag();
    }

    private static TopicListActivity.SubscriptionAdapter.ViewHolder row(TopicListActivity list, int position) {
        // Unlike shown, this asks the adapter for a new view that is not attached to the list, and
        // reads the ViewHolder stored in its tag.
        View view = list.adapter.getView(position, null, list.listView);
        return (TopicListActivity.SubscriptionAdapter.ViewHolder) view.getTag();
    }
}
