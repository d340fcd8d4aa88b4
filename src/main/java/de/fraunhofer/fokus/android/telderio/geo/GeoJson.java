/*
 * Reads GeoJSON features whose geometry is a Point, Polygon or MultiPolygon and keeps them in a
 * Serializable form for map use. fromJson reads the feature's geometry and passes its coordinates
 * to one of three private builders; each calls the matching constructor, and so setGeometry, which
 * sets type. The getters return a shape only when type matches. LatLng and LatLngBounds values sit
 * in transient fields and are rebuilt lazily from float arrays after deserialization. Coordinates
 * are in GeoJSON order, longitude before latitude.
 */
package de.fraunhofer.fokus.android.telderio.geo;

import android.content.Context;
import android.content.res.AssetManager;

import app.log.Log2;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Utility methods to parse and construct geoJSON objects
 *
 */
@SuppressWarnings("JavaDoc")
public final class GeoJson implements Serializable
{
	public static final int TYPE_POINT = 1;

	public static final int TYPE_POLYGON = 2;

	public static final int TYPE_MULTIPOLYGON = 3;

	private static final String GEOMETRY = "geometry";

	private static final long serialVersionUID = 2L;

	/**
	 * Holds one of the TYPE_ constants, or 0 on an instance from the private constructor until a
	 * setGeometry call.
	 */
	private int type;
	/**
	 * Holds the Polygon or MultiPolygon; it stays null for a point.
	 */
	private Serializable shape;
	/**
	 * Stores a point as {longitude, latitude}; this is the serialized copy of the transient point.
	 */
	private float[] coords;
	private transient LatLng point;

	private GeoJson()
	{
	}

	public GeoJson(MultiPolygon multiPolygon)
	{
		this.setGeometry(multiPolygon);
	}

	public GeoJson(Polygon polygon)
	{
		this.setGeometry(polygon);
	}

	public GeoJson(LatLng point)
	{
		this.setGeometry(point);
	}

	/**
	 * x is longitude and y is latitude, so GeoJson(13.4f, 52.5f) holds LatLng(52.5, 13.4).
	 */
	public GeoJson(float x, float y)
	{
		this.setGeometry(new LatLng(y, x));
	}

	public static GeoJson loadGeoJson(Context context, String filename) throws IOException, JSONException
	{
		AssetManager assetManager = context.getAssets();
		InputStream inputStream = assetManager.open(filename);
		String jsonText = readContent(inputStream);
		inputStream.close();
		return GeoJson.fromJson(jsonText);
	}

	private static String readContent(InputStream istream) throws IOException
	{
		StringBuilder sb = new StringBuilder();
		BufferedReader streamReader = new BufferedReader(new InputStreamReader(istream, Charset.forName("UTF-8")));
		String tmp;
		// Line breaks are dropped; valid JSON has them only between tokens, so parsing is not
		// affected.
		while ((tmp = streamReader.readLine()) != null)
			sb.append(tmp);
		streamReader.close();
		return sb.toString();
	}

	public static JSONObject toJSONObject(String jsonContent) throws JSONException
	{
		JSONTokener t = new JSONTokener(jsonContent);
		// Throws ClassCastException if the text does not start with an object.
		return (JSONObject) t.nextValue();
	}

	public static JSONArray toJSONArray(String jsonContent) throws JSONException
	{
		JSONTokener t = new JSONTokener(jsonContent);
		// Throws ClassCastException if the text does not start with an array.
		return (JSONArray) t.nextValue();
	}

	public static GeoJson fromJson(String jsonText) throws JSONException
	{
		return fromJson(toJSONObject(jsonText));
	}

	public static GeoJson fromJson(JSONObject json) throws JSONException
	{
		GeoJson geoJson = new GeoJson();
		// The geometry is read from the "geometry" key of a feature, not from a bare geometry
		// object. Coordinates are fetched before the type check, so a geometry without them fails
		// with JSONException whatever its type.
		JSONObject geometry = json.getJSONObject(GEOMETRY);
		String geometryType = geometry.getString("type");
		JSONArray coordinates = geometry.getJSONArray("coordinates");
		if (geometryType.equals("Point"))
			geoJson = GeoJson.fromPoint(coordinates);
		else if (geometryType.equals("Polygon"))
			geoJson = GeoJson.fromPolygon(coordinates);
		else if (geometryType.equals("MultiPolygon")){
			geoJson = GeoJson.fromMultiPolygon(coordinates);
		} else
			throw new RuntimeException("geometry type not supported");
		return geoJson;
	}

	//
	// ******************** private ********************
	//
	private static GeoJson fromPoint(JSONArray coordinates) throws JSONException
	{
		// A GeoJSON position is [longitude, latitude], which become x and y.
		return new GeoJson((float) coordinates.getDouble(0), (float) coordinates.getDouble(1));
	}

	private static GeoJson fromPolygon(JSONArray coordinates) throws JSONException
	{

		List<LineString> holes = new ArrayList<>();

		LineString outline = null;

		// Ring 0 is the outline and every later ring is a hole, so [[outer],[h1],[h2]] gives one
		// outline and two holes.
		for (int i = 0; i < coordinates.length(); i++)
		{
			JSONArray outlineCoords = coordinates.getJSONArray(i);
			float[] x = new float[outlineCoords.length()];
			float[] y = new float[outlineCoords.length()];
			for (int idx = 0; idx < outlineCoords.length(); idx++)
			{
				// Each position is read as [x, y]; any third value, such as altitude, is ignored.
				x[idx] = (float) outlineCoords.getJSONArray(idx).getDouble(0);
				y[idx] = (float) outlineCoords.getJSONArray(idx).getDouble(1);
			}

			if (i == 0)
			{
				outline = new LineString(x, y);
			}
			else
			{
				holes.add(new LineString(x, y));
			}
		}

		return new GeoJson(new Polygon(outline, holes));
	}

	private static GeoJson fromMultiPolygon(JSONArray coordinates) throws JSONException{
        ArrayList<Polygon> polygons = new ArrayList<>();
        Log2.root.verbose("fromMultiPolygon: " + coordinates.length());
        // Each element is one polygon's array of rings and is read in the same way as in
        // fromPolygon.
        for (int j = 0; j < coordinates.length(); j++){
            Log2.root.verbose(("fromMultiPolygon: doing polygon" + j).toString());
            JSONArray polygonCoords = coordinates.getJSONArray(j);
            Log2.root.verbose(("fromMultiPolygon: polygon" + j + " has " + polygonCoords.length() + " line rings").toString());

            List<LineString> holes = new ArrayList<>();

            LineString outline = null;

            for (int i = 0; i < polygonCoords.length(); i++) {
                JSONArray outlineCoords = polygonCoords.getJSONArray(i);
                float[] x = new float[outlineCoords.length()];
                float[] y = new float[outlineCoords.length()];
                for (int idx = 0; idx < outlineCoords.length(); idx++) {
                    x[idx] = (float) outlineCoords.getJSONArray(idx).getDouble(0);
                    y[idx] = (float) outlineCoords.getJSONArray(idx).getDouble(1);
                }

                if (i == 0) {
                    outline = new LineString(x, y);
                    Log2.root.verbose("fromMultiPolygon: created outline for polygon " + j + "; " + outline);
                } else {
                    holes.add(new LineString(x, y));
                    Log2.root.verbose("fromMultiPolygon: added hole for polygon " + j);
                }
            }
            // one polygon per outline, after all of its holes have been collected
            if (outline != null) {
                Log2.root.verbose("fromMultiPolygon: creating polygon from " + outline + " with " + holes.size() + " holes");
                polygons.add(new Polygon(outline, holes));
            }
        }
		// A polygon with no rings leaves outline null and is skipped above, so the list can be
		// shorter than coordinates.
		return new GeoJson(new GeoJson.MultiPolygon(polygons));
	}

	public MultiPolygon getMultiPolygon()
	{
		// Returns null instead of throwing when the shape is of another type.
		return type == TYPE_MULTIPOLYGON ? (MultiPolygon) shape : null;
	}

	public Polygon getPolygon()
	{
		return type == TYPE_POLYGON ? (Polygon) shape : null;
	}

	public int getType()
	{
		return type;
	}

	/**
	 * this is a geoJson point
	 *
	 * @return a LatLng point
	 */
	public LatLng getPoint()
	{
		// the point is transient and is rebuilt from the stored coordinates
		if (point == null && coords != null)
			point = new LatLng(coords[1], coords[0]);
		// For a polygon or multipolygon coords is null, so point stays null and null is returned.
		return type == TYPE_POINT ? point : null;
	}

	public Object getGeometry()
	{
		return type == TYPE_POINT ? getPoint() : shape;
	}

	public LatLngBounds getBounds()
	{
		// Polygon and multipolygon bounds are cached; a point gets a new one-position bounds on
		// each call.
		switch (type)
		{
			case TYPE_POINT:
				return new LatLngBounds.Builder().include(getPoint()).build();
			case TYPE_POLYGON:
				return getPolygon().getBounds();
			case TYPE_MULTIPOLYGON:
				return getMultiPolygon().getBounds();
		}
		// Reached when type was never set, for example 0, and returns null.
		return null;
	}

	public void setGeometry(Polygon polygon)
	{
		this.type = TYPE_POLYGON;
		this.shape = polygon;
	}

	public void setGeometry(MultiPolygon multiPolygon)
	{
		this.type = TYPE_MULTIPOLYGON;
		this.shape = multiPolygon;
	}

	public void setGeometry(LatLng point)
	{
		this.type = TYPE_POINT;
		this.point = point;
		// coords must be set here because point is transient and lost on serialization; getPoint
		// rebuilds point from coords.
		this.coords = new float[]{(float) point.longitude, (float) point.latitude};
	}

	@Override
	public String toString()
	{
		return "GeoJson [type=" + type + ", shape=" + shape + "]";
	}

	public static class Polygon implements Serializable
	{
		private static final long serialVersionUID = 2L;
		private LineString outline;
		private List<LineString> holes;
		/**
		 * The field is transient, so it is null after deserialization; getBounds then computes it
		 * again from the outline.
		 */
		private transient LatLngBounds bounds;

		public Polygon(LineString outline, List<LineString> holes)
		{
			setOutline(outline);
			setHoles(holes);
		}

		public LatLngBounds getBounds()
		{
			if (bounds == null)
				bounds = outline.calculateBBox();
			return bounds;
		}

		public void setHoles(List<LineString> holes)
		{
			if (holes != null && holes.size() > 0){
			    Log2.root.verbose("polygon has holes");
            }
			this.holes = holes;
		}

		public void setOutline(LineString outline)
		{
			this.outline = outline;
			// The box is computed right away, so outline must not be null.
			this.bounds = outline.calculateBBox();
		}

		public List<LineString> getHoles()
		{
			return holes;
		}

		public LineString getOutline()
		{
			return outline;
		}

		@Override
		public String toString()
		{
			return "Polygon, outline: "+ getOutline();
		}
	}

	public static class MultiPolygon implements Serializable{

		private static final long serialVersionUID = 2L;

		private List<Polygon> polygons;

		/**
		 * Stores {west, south, east, north} from the southwest and northeast corners; it is
		 * serialized so getBounds can rebuild the transient bounds.
		 */
		private float[] bbox;

		private transient LatLngBounds bounds;

		public MultiPolygon(List<Polygon> polygons){
			setPolygons(polygons);
		}

		private static LatLngBounds calculateBBox(List<Polygon> polygons){
			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// Both corners of each outline's box are added, so the result covers every polygon;
			// boxes (0,0)-(1,1) and (2,2)-(3,3) give (0,0)-(3,3).
			for(Polygon p : polygons){
				LatLngBounds bounds = p.getOutline().calculateBBox();
				builder.include(bounds.southwest);
				builder.include(bounds.northeast);
			}
			return builder.build();
		}

		public void setPolygons(List<Polygon> polygons){
			this.polygons = polygons;

			// bounds and bbox are replaced together here, so they stay in step.
			bounds = calculateBBox(polygons);
			bbox = new float[4];
			bbox[0] = (float) bounds.southwest.longitude;
			bbox[1] = (float) bounds.southwest.latitude;
			bbox[2] = (float) bounds.northeast.longitude;
			bbox[3] = (float) bounds.northeast.latitude;
		}

		public LatLngBounds getBounds()
		{
			if (bounds == null)
				bounds = new LatLngBounds(new LatLng(bbox[1], bbox[0]), new LatLng(bbox[3], bbox[2]));
			return bounds;
		}

		public List<Polygon> getPolygons(){
			return polygons;
		}

		@Override
		public String toString() {
			return "MultiPolygon [polygons=" + polygons + ", bounds=" + bounds + "]";
		}

	}

	@SuppressWarnings("unused")
	public static class LineString implements Serializable
	{
		private static final long serialVersionUID = 2L;
		private final float[] xCoords;
		private final float[] yCoords;
		/**
		 * Holds the transient cache built by asLatLngArray; only the coordinate arrays are
		 * serialized.
		 */
		private transient LatLng[] points;

		/**
		 * x holds longitudes and y latitudes at the same index; both arrays are kept as given, not
		 * copied.
		 */
		public LineString(float[] x, float[] y)
		{
			this.xCoords = x;
			this.yCoords = y;
		}

		public LatLng[] asLatLngArray()
		{
			if (points == null)
			{
				points = new LatLng[xCoords.length];
				for (int i = 0; i < xCoords.length; i++)
					points[i] = new LatLng(yCoords[i], xCoords[i]);
			}
			return points;
		}

		public LatLngBounds calculateBBox()
		{
			// The start values are the float extremes, so the first point sets both min and max.
			// Points (1,5) and (3,2) give minX 1, maxX 3, minY 2 and maxY 5.
			float minX = Float.MAX_VALUE;
			float minY = Float.MAX_VALUE;
			float maxX = -1 * Float.MAX_VALUE;
			float maxY = -1 * Float.MAX_VALUE;

			for (int i = 0; i < xCoords.length; i++)
			{
				final float x = xCoords[i];
				final float y = yCoords[i];

				if (x < minX)
					minX = x;
				if (x > maxX)
					maxX = x;

				if (y < minY)
					minY = y;
				if (y > maxY)
					maxY = y;
			}

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			// LatLng takes latitude first, so y comes before x in each corner.
			builder.include(new LatLng(minY, minX));
			builder.include(new LatLng(maxY, maxX));

			Log2.root.verbose("polygon has bbox," + minY + "," + minX + "," + maxY + "," + maxX);
			return builder.build();
		}

		public LineString reverse(){
			float[] x = new float[xCoords.length];
			float[] y = new float[yCoords.length];

			// i moves forward while j moves back, so [a,b,c] becomes [c,b,a] in a new LineString
			// and this one is unchanged.
			for(int i = 0, j = x.length-1; i < x.length; i++, j--){
				x[j] = xCoords[i];
				y[j] = yCoords[i];
			}

			return new LineString(x, y);
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder("LineString: \"coordinates\": [");

			for (int i = 0; i < xCoords.length; i++)
			{
				sb.append('[');
				sb.append(xCoords[i]);
				sb.append(',');
				sb.append(yCoords[i]);
				sb.append("],");
			}
			// Replaces the last comma with the closing bracket.
			sb.replace(sb.length() - 1, sb.length(), "]");

			return sb.toString();
		}

		public float[] getXCoords()
		{
			// Returns the internal array itself, not a copy.
			return xCoords;
		}

		public float[] getYCoords()
		{
			return yCoords;
		}

		public int size()
		{
			return xCoords.length;
		}
	}

}
