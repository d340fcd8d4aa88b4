/*
 * Unit-tests the content model classes under Robolectric, building each one from hand-written
 * JSON. It covers Alert ordering, display geometry, bounds and what survives a Parcel. It checks
 * IncidentIndex entries and Topic incident lists, including malformed input that must throw. It
 * also covers the ContentDatabase round trip of the empty topic. The alert helper takes a field
 * list without braces, so tests can splice AREA and other fields together.
 */
package de.fraunhofer.fokus.android.telderio.content;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import com.google.android.gms.maps.model.LatLng;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ContentModelTest {

    /**
     * A square from 13 to 14 east and 52 to 53 north, written in GeoJSON's [lng, lat] order. As a
     * LatLng, its northeast corner is (53, 14).
     */
    private static final String AREA = "\"geometry\":{\"type\":\"Polygon\",\"coordinates\":[[[13,52],[14,52],[14,53],[13,53],[13,52]]]}";

    private static Alert alert(String fields) throws Exception {
        return new Alert(new JSONObject("{" + fields + "}"));
    }

    /** Warnings sort after infos after clears; warnings by severity, the rest by effective time. */
    @Test
    public void alertOrdering() throws Exception {
        Alert clear = alert("\"id\":\"c\",\"content_type\":\"clear\",\"effective\":9");
        Alert info = alert("\"id\":\"i\",\"content_type\":\"info\",\"effective\":1");
        Alert minor = alert("\"id\":\"m\",\"content_type\":\"warning\",\"severity\":\"minor\",\"effective\":5");
        Alert unrated = alert("\"id\":\"u\",\"content_type\":\"warning\",\"effective\":1");
        Alert extreme = alert("\"id\":\"e\",\"content_type\":\"warning\",\"severity\":\"extreme\",\"effective\":1");
        // The list starts in exactly the reverse of the expected order, so the sort has to move
        // every element.
        List<Alert> alerts = new ArrayList<>(Arrays.asList(extreme, unrated, minor, info, clear));
        Collections.sort(alerts);
        // clear sorts first although its effective time of 9 is the latest, so type outranks time.
        // minor, with effective 5, sorts before unrated and extreme, both with effective 1, so
        // among warnings severity outranks time.
        assertEquals(Arrays.asList(clear, info, minor, unrated, extreme), alerts);
        // A warning without a severity field is rated severe, which puts it between minor and
        // extreme.
        assertEquals(Alert.SEVERITY_SEVERE, unrated.getSeverity());
    }

    /** Alerts alike in type, severity and effective time rank equal, as an alert does with itself. */
    @Test
    public void alertOrderingTies() throws Exception {
        Alert first = alert("\"id\":\"a\",\"content_type\":\"warning\",\"effective\":5");
        Alert twin = alert("\"id\":\"b\",\"content_type\":\"warning\",\"effective\":5");
        assertEquals(0, first.compareTo(first));
        // The ids a and b differ but compareTo still returns 0, so the id takes no part in the
        // ordering. Collections.sort is stable, so such alerts keep their input order.
        assertEquals(0, first.compareTo(twin));
        assertEquals(0, twin.compareTo(first));
    }

    /** A subscription generator shows the subscription's point, only when the alert's area holds it. */
    @Test
    public void displayGeometryFromSubscription() throws Exception {
        Alert inside = alert(AREA + ",\"geometry_generator\":\"subscription\"");
        // Until generateDisplayGeometry runs, an alert with the subscription generator has no
        // display geometry.
        assertNull(inside.getDisplayGeometry());
        Subscription home = new Subscription(placeAt(13.5, 52.5));
        // The supplier hands over a subscription whose point, 13.5 east and 52.5 north, lies
        // inside AREA, so that point becomes the display geometry.
        inside.generateDisplayGeometry(() -> home);
        assertEquals(new LatLng(52.5, 13.5), inside.getDisplayGeometry().getPoint());
        // A point gets a box of 1E-5 so the map can show it.
        assertEquals(52.5 + 1E-5, Alert.getDisplayBounds(Collections.singletonList(inside)).northeast.latitude, 1E-9);

        Alert outside = alert(AREA + ",\"geometry_generator\":\"subscription\"");
        Subscription away = new Subscription(placeAt(10, 50));
        // The point at 10 east, 50 north lies outside AREA, so no display geometry is set.
        outside.generateDisplayGeometry(() -> away);
        assertNull(outside.getDisplayGeometry());
        // getBounds spans the alerts' areas, not their display geometry. Both alerts share AREA,
        // whose northeast corner is (53, 14).
        assertEquals(new LatLng(53, 14), Alert.getBounds(Arrays.asList(inside, outside)).northeast);
    }

    /** Only the JSON crosses a parcel: the read flag and the incident start fresh. */
    @Test
    public void alertParcelKeepsJsonOnly() throws Exception {
        Alert alert = alert("\"id\":\"a1\"," + AREA);
        alert.setRead(true);
        alert.setIncident("in-1");
        Parcel parcel = Parcel.obtain();
        alert.writeToParcel(parcel, 0);
        // Writing leaves the parcel position at the end, so it is rewound before the alert is read
        // back.
        parcel.setDataPosition(0);
        Alert copy = Alert.CREATOR.createFromParcel(parcel);
        assertEquals("a1", copy.getId());
        // The bounds match because the area is rebuilt from the JSON that crossed the parcel.
        assertEquals(alert.getBounds(), copy.getBounds());
        assertFalse(copy.isRead());
        assertNull(copy.getIncident());
    }

    @Test
    public void incidentIndexEntries() throws Exception {
        IncidentIndex index = new IncidentIndex(new JSONObject("{\"incidents\":[{\"id\":\"in-1\",\"provider_id\":\"kwrn_de\",\"etag\":\"e1\",\"bbox\":[13,52,14,53]}]}"));
        assertEquals(1, index.getCount());
        // bbox is given as west, south, east, north, so its southwest corner is LatLng(52, 13).
        assertEquals(new LatLng(52, 13), index.getEntry(0).getBBox().southwest);
        assertEquals("kwrn_de", index.getEntry(0).getProviderId());
        // A null object gives an empty index, while an object lacking the incidents array throws.
        assertEquals(0, new IncidentIndex(null).getCount());
        // A bbox of three numbers instead of four is rejected.
        assertThrows(RuntimeException.class, () -> new IncidentIndex.Entry(new JSONObject("{\"bbox\":[13,52,14]}")));
        assertThrows(RuntimeException.class, () -> new IncidentIndex(new JSONObject("{}")));
    }

    @Test
    public void topicAlertsAndIncidents() throws Exception {
        Topic topic = new Topic(new JSONObject("{\"incidents\":[{\"id\":\"in-1\",\"alerts\":[\"a1\",\"a2\"]},{\"id\":\"in-2\",\"alerts\":[\"a3\"]}]}"));
        // getAlerts flattens the alert ids of all incidents in order: a1 and a2 from in-1, then a3
        // from in-2.
        assertArrayEquals(new String[]{"a1", "a2", "a3"}, topic.getAlerts());
        assertTrue(topic.getIncident("in-2").hasAlert("a3"));
        // An unknown incident id gives null rather than throwing.
        assertNull(topic.getIncident("in-3"));
        // An incident without an alerts array makes getAlerts throw instead of skipping that
        // incident.
        assertThrows(RuntimeException.class, () -> new Topic(new JSONObject("{\"incidents\":[{\"id\":\"x\"}]}")).getAlerts());
    }

    /** The empty topic of a 204 answer crosses a parcel and is stored; removing a topic with no stored row ends well. */
    @Test
    public void emptyTopicAndMissingTopicRow() throws Throwable {
        Parcel parcel = Parcel.obtain();
        Topic.EMPTY.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(0, Topic.CREATOR.createFromParcel(parcel).getCount());

        // Clearing the singleton makes getInstance build a database for this test's application
        // instead of reusing one from an earlier test.
        ContentDatabase.instance = null;
        ContentDatabase database = ContentDatabase.getInstance(RuntimeEnvironment.getApplication());
        database.storeTopic(Topic.EMPTY, "kwrn_de/topics/t1");
        assertEquals(0, database.readTopic("kwrn_de/topics/t1").getCount());
        // The loader for topic t1, built with a null first argument, finishes with a null result
        // instead of throwing.
        assertNull(new TopicLoader(null, database, "t1").compute());
    }

    /**
     * Builds the JSON of an enabled type 1 subscription with id p1 and a point geometry. The
     * arguments come in longitude, latitude order, as GeoJSON stores them.
     */
    static JSONObject placeAt(double lng, double lat) throws Exception {
        return new JSONObject("{\"id\":\"p1\",\"type\":1,\"enabled\":true,\"geometry\":{\"type\":\"Point\",\"coordinates\":[" + lng + "," + lat + "]}}");
    }
}
