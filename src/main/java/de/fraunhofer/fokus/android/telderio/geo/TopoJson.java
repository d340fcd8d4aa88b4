/*
 * Decodes a TopoJSON document into shared, delta-decoded arcs plus per-object arc references, and
 * builds GeoJson polygons from them on request. The constructor parses everything up front: each
 * arc becomes a LineString of longitudes (x) and latitudes (y), and each named object keeps only
 * its type and its arc indexes. getGeometry later turns those indexes into rings by concatenating
 * arcs, reversing the ones given with negative references. Only Polygon and MultiPolygon objects
 * are supported; any other type makes the constructor throw.
 */
package de.fraunhofer.fokus.android.telderio.geo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.alert.SerializationUtil;
import app.log.Log2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TopoJson {

    private static final String TYPE_MULTIPOLYGON = "MultiPolygon";
    private static final String TYPE_POLYGON      = "Polygon";

    /**
     * Both maps are keyed by object name and filled together in the constructor, so a key has an
     * entry in one exactly when it has one in the other.
     */
    private final Map<String, String> types = new HashMap<>();
    private final Map<String, Object> entries = new HashMap<>();
    private final float[] bbox;
    /**
     * Decoded once and shared by every geometry built later; object references are indexes into
     * this array.
     */
    private final GeoJson.LineString[] arcs;

    public TopoJson(final JSONObject jsonObject) throws JSONException {
        // bbox is optional, while transform, arcs and objects are required and throw JSONException
        // when absent.
        bbox = SerializationUtil.toFloatArray(jsonObject.optJSONArray("bbox"));
        final JSONObject transform = jsonObject.getJSONObject("transform");
        final float[] scale = SerializationUtil.toFloatArray(transform.getJSONArray("scale"));
        final float[] translate = SerializationUtil.toFloatArray(transform.getJSONArray("translate"));
        // Arcs must be decoded before any object is read, because object entries only store
        // indexes into them.
        arcs = getArcs(jsonObject.getJSONArray("arcs"), scale, translate);
        final JSONObject objects = jsonObject.getJSONObject("objects");
        final JSONArray keys = objects.names();
        for (int i = 0; i < keys.length(); i++) {
            final String key = keys.getString(i);
            System.currentTimeMillis();
            final JSONObject object = objects.getJSONObject(key);
            final String type = object.getString("type");
            types.put(key, type);
            // The stored value is int[][] for a Polygon and int[][][] for a MultiPolygon;
            // getGeometry relies on the type map to cast it back.
            entries.put(key, getArcRefs(object.getJSONArray("arcs"), type));
        }
    }

    /**
     * Each arc gets a fresh accumulator, so delta decoding restarts at zero for every arc.
     */
    private static GeoJson.LineString getArc(final JSONArray arcs, final float[] scale, final float[] translate) throws JSONException {
        final float[] lastCoords = {0, 0};
        final int size = arcs.length();
        final float[] xCoords = new float[size];
        final float[] yCoords = new float[arcs.length()];
        for (int j = 0; j < size; j++) {
            getLatLng(j, xCoords, yCoords, lastCoords, arcs.getJSONArray(j), scale, translate);
        }
        return new GeoJson.LineString(xCoords, yCoords);
    }

    /**
     * For Polygon, each inner array is one ring of arc indexes; for MultiPolygon, an extra level
     * groups rings per polygon.
     */
    private static Object getArcRefs(final JSONArray arcsArray, final String type) throws JSONException {
        Object arcRefs;
        if (type.equals(TYPE_POLYGON)) {
            final int[][] polygon = new int[arcsArray.length()][];
            arcRefs = polygon;
            for (int i = 0; i < arcsArray.length(); i++) {
                final JSONArray jsonArray = arcsArray.getJSONArray(i);
                int[] coords = null;
                if (jsonArray != null) {
                    coords = new int[jsonArray.length()];
                    for (int k = 0; k < jsonArray.length(); k++) {
                        coords[k] = jsonArray.getInt(k);
                    }
                }
                polygon[i] = coords;
            }
        } else {
            // Any type besides the two supported ones aborts parsing of the whole document.
            if (!type.equals(TYPE_MULTIPOLYGON)) {
                throw new RuntimeException("geometry type " + type + " not supported");
            }
            final int[][][] multiPolygon = new int[arcsArray.length()][][];
            arcRefs = multiPolygon;
            for (int j = 0; j < arcsArray.length(); j++) {
                final JSONArray polygonsArray = arcsArray.getJSONArray(j);
                multiPolygon[j] = new int[polygonsArray.length()][];
                for (int l = 0; l < polygonsArray.length(); l++) {
                    final int[][] holes = multiPolygon[j];
                    final JSONArray refs = polygonsArray.getJSONArray(l);
                    int[] refArray = null;
                    if (refs != null) {
                        refArray = new int[refs.length()];
                        for (int m = 0; m < refs.length(); m++) {
                            refArray[m] = refs.getInt(m);
                        }
                    }
                    holes[l] = refArray;
                }
            }
        }
        return arcRefs;
    }

    private static GeoJson.LineString[] getArcs(final JSONArray arcs, final float[] scale, final float[] translate) throws JSONException {
        final GeoJson.LineString[] a = new GeoJson.LineString[arcs.length()];
        for (int i = 0; i < arcs.length(); i++) {
            a[i] = getArc(arcs.getJSONArray(i), scale, translate);
        }
        return a;
    }

    /**
     * Positions are delta-encoded: with scale (0.001, 0.002), translate (10, 50) and deltas (100,
     * 200) then (5, -3), the totals become (100, 200) and (105, 197), giving points (10.1, 50.4)
     * and (10.105, 50.394).
     */
    private static void getLatLng(final int index, final float[] lngArray, final float[] latArray, final float[] lastCoords, final JSONArray coords,
            final float[] scale, final float[] translate) throws JSONException {
        // A malformed pair leaves zeros at this index and does not advance the running totals.
        if (coords == null || coords.length() != 2) {
            return;
        }
        // The running totals are floats, so each added delta is narrowed to float before scaling.
        lastCoords[1] += coords.getDouble(1);
        final float lat = lastCoords[1] * scale[1] + translate[1];
        lastCoords[0] += coords.getDouble(0);
        final float lng = lastCoords[0] * scale[0] + translate[0];
        lngArray[index] = lng;
        latArray[index] = lat;
    }

    private GeoJson getMultiPolygon(final String key) {
        final int[][][] multiPolygonArray = (int[][][]) entries.get(key);
        GeoJson geom = null;
        if (multiPolygonArray != null) {
            final List<GeoJson.Polygon> polygon = new ArrayList<>(multiPolygonArray.length);
            for (final int[][] aMultiPolygonArray : multiPolygonArray) {
                polygon.add(getPolygonWithHoles(arcs, aMultiPolygonArray));
            }
            geom = new GeoJson(new GeoJson.MultiPolygon(polygon));
        } else {
            Log2.root.error("no object with id: " + key);
        }
        return geom;
    }

    private GeoJson getPolygon(final String key) {
        final int[][] polygonArray = (int[][]) entries.get(key);
        GeoJson geom = null;
        if (polygonArray != null) {
            final GeoJson.Polygon polygon = getPolygonWithHoles(arcs, polygonArray);
            geom = new GeoJson(polygon);
        } else {
            Log2.root.error("no object with id: " + key);
        }
        return geom;
    }

    /**
     * The first ring of the array becomes the outline and every later ring becomes a hole.
     */
    private static GeoJson.Polygon getPolygonWithHoles(final GeoJson.LineString[] arcs, final int[][] polygonArray) {
        GeoJson.LineString outline = null;
        final List<GeoJson.LineString> holes = new ArrayList<>(polygonArray.length - 1);
        for (final int[] aPolygonArray : polygonArray) {
            if (outline == null) {
                outline = getPolygon(arcs, aPolygonArray);
            } else {
                holes.add(getPolygon(arcs, aPolygonArray));
            }
        }
        return new GeoJson.Polygon(outline, holes);
    }

    /**
     * Gets a {@link GeoJson} geometry.
     *
     * @param key the object's name
     * @return the geometry
     */
    public GeoJson getGeometry(final String key) {
        GeoJson geometry;
        // An unknown key yields a null type, which falls through to the unsupported-type
        // exception.
        final String type = types.get(key);
        if (TYPE_MULTIPOLYGON.equals(type)) {
            geometry = getMultiPolygon(key);
        } else {
            if (!TYPE_POLYGON.equals(type)) {
                throw new RuntimeException("geometry type " + type + " not supported");
            }
            geometry = getPolygon(key);
        }
        return geometry;
    }

    /**
     * Only the first ring, ref[0], is read; negative references pick the same arc index but the
     * arc is returned in stored direction, not reversed.
     */
    public GeoJson.LineString[] getArcs(final int[][] ref) {
        final GeoJson.LineString[] a = new GeoJson.LineString[ref[0].length];
        for (int i = 0; i < ref[0].length; i++) {
            int wayPointIndex = ref[0][i];
            if (wayPointIndex < 0) {
                // a reversed reference ~i names arc i, as in getPolygon
                wayPointIndex = (wayPointIndex * -1) - 1;
            }
            a[i] = arcs[wayPointIndex];
        }
        return a;
    }

    public GeoJson.LineString getArc(final int ref) {
        return arcs[ref];
    }

    /**
     * Builds one closed ring by appending the referenced arcs in order.
     */
    private static GeoJson.LineString getPolygon(final GeoJson.LineString[] arcs, final int[] ref) {
        final List<Float> xList = new ArrayList<>(10);
        final List<Float> yList = new ArrayList<>(10);
        for (final int refEntry : ref) {
            // A negative entry ~i means arc i traversed backwards, so -3 selects arc 2 and
            // reverses it.
            final int arcRef = refEntry < 0 ? (refEntry * -1) - 1 : refEntry;
            GeoJson.LineString arc = arcs[arcRef];
            if (refEntry < 0) {
                arc = arc.reverse();
            }

            // Adjacent arcs share their joining point; when the last collected point equals the
            // arc's first point exactly, the earlier copy is dropped so the point appears once.
            if (!xList.isEmpty() && xList.get(xList.size() - 1).equals(arc.getXCoords()[0]) && !yList.isEmpty() && yList.get(yList.size() - 1).equals(arc.getYCoords()[0])) {
                xList.remove(xList.size() - 1);
                yList.remove(yList.size() - 1);
            }

            final float[] xCoords = arc.getXCoords();
            final float[] yCoords = arc.getYCoords();
            for (int i = 0; i < arc.size(); i++) {
                xList.add(xCoords[i]);
                yList.add(yCoords[i]);
            }
        }
        final float[] xCoords = new float[xList.size()];
        final float[] yCoords = new float[yList.size()];
        for (int index = 0; index < xList.size(); index++) {
            xCoords[index] = xList.get(index);
            yCoords[index] = yList.get(index);
        }
        return new GeoJson.LineString(xCoords, yCoords);
    }

    /**
     * Returns the raw index array stored for the key, int[][] or int[][][] depending on its type,
     * or null for an unknown key.
     */
    public Object getEntry(final String key) {
        return entries.get(key);
    }
}
