/*
 * Exercises GeoJson parsing and GeoUtils.containsPoint for polygons with holes, multipolygons,
 * points and map polygons. It also covers Java serialization of a point geometry and TopoJson
 * decoding of quantized, delta-encoded arcs. GeoJSON coordinates are written [lng, lat] while
 * LatLng takes latitude first, so each expected point appears with its numbers swapped.
 */
package de.fraunhofer.fokus.android.telderio.geo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import app.alert.SerializationUtil;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class GeoTest {

    /**
     * A 10 by 10 square with one corner at the origin; HOLE is a 2 by 2 square in its middle.
     */
    private static final String SQUARE = "[[0,0],[10,0],[10,10],[0,10],[0,0]]";
    private static final String HOLE = "[[4,4],[6,4],[6,6],[4,6],[4,4]]";

    private static GeoJson parse(String type, String coordinates) throws Exception {
        return GeoJson.fromJson("{\"geometry\":{\"type\":\"" + type + "\",\"coordinates\":" + coordinates + "}}");
    }

    /** GeoJSON positions are [lng, lat]; a point in a hole is outside the polygon. */
    @Test
    public void polygonWithHoleContainment() throws Exception {
        // Every [4, in HOLE becomes [4.5, so the hole spans 4.5 to 6 east and 4 to 6 north, and
        // LatLng(5, 5) still falls inside it.
        GeoJson geo = parse("Polygon", "[" + SQUARE + "," + HOLE.replace("[4,", "[4.5,") + "]");
        assertEquals(GeoJson.TYPE_POLYGON, geo.getType());
        // LatLng(2, 8) means latitude 2, longitude 8, which is inside the square and outside the
        // hole. (11, 5) lies north of the square.
        assertTrue(GeoUtils.containsPoint(new LatLng(2, 8), geo.getGeometry()));
        assertFalse(GeoUtils.containsPoint(new LatLng(5, 5), geo.getGeometry()));
        assertFalse(GeoUtils.containsPoint(new LatLng(11, 5), geo.getGeometry()));
    }

    @Test
    public void multiPolygonContainmentAndBounds() throws Exception {
        // The second square comes from SQUARE by text replacement: 10 becomes 30, [0, becomes [20,
        // and ,0] becomes ,20]. The result has corners from 20 to 30 on both axes.
        GeoJson geo = parse("MultiPolygon", "[[" + SQUARE + "],[" + SQUARE.replace("10", "30").replace("[0,", "[20,").replace(",0]", ",20]") + "]]");
        assertEquals(2, geo.getMultiPolygon().getPolygons().size());
        assertTrue(GeoUtils.containsPoint(new LatLng(25, 25), geo.getGeometry()));
        // (15, 15) lies in the gap between the two squares. The bounds' northeast corner comes
        // from the second square.
        assertFalse(GeoUtils.containsPoint(new LatLng(15, 15), geo.getGeometry()));
        assertEquals(new LatLng(30, 30), geo.getBounds().northeast);
    }

    /** A point contains only itself; a map polygon is tested by its points and holes. */
    @Test
    public void pointAndMapPolygonAndUnknownGeometry() throws Exception {
        GeoJson point = parse("Point", "[13.4, 52.5]");
        // 13.4f widened to double is not exactly 13.4, so the match holds at float precision.
        // Swapping latitude and longitude misses the point.
        assertTrue(GeoUtils.containsPoint(new LatLng(52.5f, 13.4f), point.getGeometry()));
        assertFalse(GeoUtils.containsPoint(new LatLng(13.4f, 52.5f), point.getGeometry()));
        // This map Polygon takes its outline and one hole as LatLng lists, latitude first.
        Polygon polygon = new Polygon(Arrays.asList(new LatLng(0, 0), new LatLng(0, 10), new LatLng(10, 10), new LatLng(10, 0)),
                Collections.singletonList(Arrays.asList(new LatLng(4, 4), new LatLng(4, 6), new LatLng(6, 6), new LatLng(6, 4))));
        assertTrue(GeoUtils.containsPoint(new LatLng(1, 1), polygon));
        assertFalse(GeoUtils.containsPoint(new LatLng(5, 5), polygon));
        // A geometry object of an unsupported kind, here a String, throws, and so does an
        // unsupported GeoJSON type such as LineString.
        assertThrows(RuntimeException.class, () -> GeoUtils.containsPoint(new LatLng(1, 1), "area"));
        assertThrows(RuntimeException.class, () -> parse("LineString", SQUARE));
    }

    /** The point is transient: after serialization it is rebuilt from the stored coordinates. */
    @Test
    public void pointSurvivesSerialization() throws Exception {
        GeoJson copy = (GeoJson) SerializationUtil.deserialize(SerializationUtil.serialize(parse("Point", "[13.5, 52.5]")));
        assertEquals(new LatLng(52.5, 13.5), copy.getPoint());
    }

    /** Arcs are delta-encoded and quantized; a negative arc index walks the arc backwards. */
    @Test
    public void topoJsonDecodesQuantizedArcs() throws Exception {
        // Arc 0 sums to (0,0), (100,0), (100,100); scale 0.01 and translate (13, 52) turn these
        // into 13,52 then 14,52 then 14,53. Arc 1 decodes the same way to 13,52 then 13,53 then
        // 14,53. Index -2 walks arc 1 backwards, which closes the ring into the square 13 to 14
        // east, 52 to 53 north.
        TopoJson topo = new TopoJson(new JSONObject("{\"transform\":{\"scale\":[0.01,0.01],\"translate\":[13,52]},"
                + "\"arcs\":[[[0,0],[100,0],[0,100]],[[0,0],[0,100],[100,0]]],"
                + "\"objects\":{\"area\":{\"type\":\"Polygon\",\"arcs\":[[0,-2]]}}}"));
        GeoJson area = topo.getGeometry("area");
        // (52.5, 13.5) is the square's centre; latitude 53.5 lies above its top edge.
        assertTrue(GeoUtils.containsPoint(new LatLng(52.5, 13.5), area.getGeometry()));
        assertFalse(GeoUtils.containsPoint(new LatLng(53.5, 13.5), area.getGeometry()));
        assertThrows(RuntimeException.class, () -> topo.getGeometry("other"));
        // getEntry returns the object's raw arc indices [[0, -2]]. getArcs resolves -2 to an arc
        // equal to getArc(1), so getArcs does not apply the direction itself.
        assertArrayEquals(new GeoJson.LineString[]{topo.getArc(0), topo.getArc(1)}, topo.getArcs((int[][]) topo.getEntry("area")));
    }
}
