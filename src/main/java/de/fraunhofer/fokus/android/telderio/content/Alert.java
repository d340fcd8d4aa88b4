/*
 * Wraps one alert's JSON object and reads most fields from it on each call, keeping only geometry,
 * severity, the read flag, the incident and a generated display geometry in fields. Parceling
 * writes just the JSON string, and CREATOR rebuilds the alert from it. compareTo orders alerts by
 * content type, then by severity for warnings, then by effective time. An alert with a geometry
 * generator has no display geometry until generateDisplayGeometry succeeds, so getDisplayBounds
 * and the static getDisplayBounds depend on that call. The static getBounds merges the bounds of
 * many alerts into one box.
 */
package de.fraunhofer.fokus.android.telderio.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import app.log.Log2;
import de.fraunhofer.fokus.android.telderio.geo.GeoJson;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.geo.GeoUtils;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Alert implements Parcelable, Comparable {

	public interface GeometryHost {
		Subscription getSubscription();
	}

	public interface SubscriptionContainer {
	}

	public static final String CONTENTTYPE_CLEAR = "clear";
	public static final String CONTENTTYPE_INFO = "info";
	public static final String CONTENTTYPE_WARNING = "warning";
	public static final String EVENTCODE_TEST = "testMessage";
	public static final String GEOMETRYGENERATOR_SUBSCRIPTION = "subscription";
	public static final String SEVERITY_EXTREME = "extreme";
	public static final String SEVERITY_MINOR = "minor";
	public static final String SEVERITY_MODERATE = "moderate";
	public static final String SEVERITY_SEVERE = "severe";

	/**
	 * Maps wire strings to ranks for ordering; strings missing from these maps fall back in
	 * typeCode and severityCode.
	 */
	private static final Map<String, Integer> typeToCode = new HashMap();
	private static final Map<String, Integer> severityToCode = new HashMap();
	private static final int CONTENTTYPE_CLEAR_CODE = 0;
	private static final int CONTENTTYPE_INFO_CODE = 1;
	private static final int CONTENTTYPE_WARNING_CODE = 2;
	private static final int SEVERITY_MINOR_CODE = 1;
	private static final int SEVERITY_MODERATE_CODE = 2;
	private static final int SEVERITY_SEVERE_CODE = 3;
	private static final int SEVERITY_EXTREME_CODE = 4;
	static {
		Alert.typeToCode.put(CONTENTTYPE_CLEAR, CONTENTTYPE_CLEAR_CODE);
		Alert.typeToCode.put(CONTENTTYPE_INFO, CONTENTTYPE_INFO_CODE);
		Alert.typeToCode.put(CONTENTTYPE_WARNING, CONTENTTYPE_WARNING_CODE);
		Alert.severityToCode.put(SEVERITY_MINOR, SEVERITY_MINOR_CODE);
		Alert.severityToCode.put(SEVERITY_MODERATE, SEVERITY_MODERATE_CODE);
		Alert.severityToCode.put(SEVERITY_SEVERE, SEVERITY_SEVERE_CODE);
		Alert.severityToCode.put(SEVERITY_EXTREME, SEVERITY_EXTREME_CODE);
	}

	/**
	 * Reads the single string that writeToParcel wrote. A malformed string is rethrown as a
	 * RuntimeException, because createFromParcel cannot throw a checked exception.
	 */
	public static final Parcelable.Creator<Alert> CREATOR = new Parcelable.Creator() {
		@Override
		public final Object[] newArray(int size) {
			return new Alert[size];
		}
		@Override
		public final Object createFromParcel(Parcel in) {
			try {
				final String json = in.readString();
				return new Alert(new JSONObject(json));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}
	};

	/**
	 * Every alert needs a geometry, since getBounds() is null without one. An empty collection
	 * makes build() throw, because the builder then holds no points.
	 */
	public static LatLngBounds getBounds(Collection<Alert> alerts) {
		final LatLngBounds.Builder bounds = new LatLngBounds.Builder();
		for (final Alert alert : alerts) {
			bounds.include(alert.getBounds().southwest);
			bounds.include(alert.getBounds().northeast);
		}
		return bounds.build();
	}

	/**
	 * Every alert needs a non-null display geometry, so alerts with a generator must have had
	 * generateDisplayGeometry succeed first.
	 */
	public static LatLngBounds getDisplayBounds(Collection<Alert> alerts) {
		final LatLngBounds.Builder displayBounds = new LatLngBounds.Builder();
		for (final Alert alert : alerts) {
			final LatLngBounds alertBounds = alert.getDisplayBounds();
			displayBounds.include(alertBounds.southwest);
			final LatLng sw = alertBounds.southwest, ne = alertBounds.northeast;
			// A point geometry has equal corners; adding a second point 1E-5 degrees away, for
			// example (52.5, 13.4) plus (52.50001, 13.40001), gives the box a nonzero size.
			if (!sw.equals(ne)) {
				displayBounds.include(ne);
			} else {
				// avoid malformed bounds
				displayBounds.include(new LatLng(sw.latitude +1E-5, sw.longitude +1E-5));
			}
		}
		return displayBounds.build();
	}

	/**
	 * An unknown severity string ranks as minor (1). A missing "severity" key never reaches here
	 * as missing, because the constructor defaults it to "severe" (3).
	 */
	public static int severityCode(Alert alert) {
		final Integer code = Alert.severityToCode.get(alert.getSeverity());
		return code != null? code : SEVERITY_MINOR_CODE;
	}

	/**
	 * A missing or unknown content type ranks as info (1), which places it between clear (0) and
	 * warning (2).
	 */
	public static int typeCode(Alert alert) {
		final Integer code = Alert.typeToCode.get(alert.getContentType());
		return code != null? code : CONTENTTYPE_INFO_CODE;
	}

	private final JSONObject json;

	private GeoJson geometry;

	private GeoJson displayGeometry;

	private boolean read = false;

	/**
	 * Read once at construction and defaults to "severe" when the key is absent.
	 */
	private final String severity;
	/**
	 * Lives outside the JSON, like read and displayGeometry, so none of these survive a parcel
	 * round trip.
	 */
	private String incident;

	public Alert(JSONObject json) throws JSONException {
		this.json = json;
		// Geometry is parsed only when a "geometry" object is present; otherwise it stays null and
		// getBounds returns null.
		this.geometry = json.optJSONObject("geometry") != null? GeoJson.fromJson(json) : null;
		this.severity = this.json.optString("severity", SEVERITY_SEVERE);
	}

	@Override
	public int compareTo(Object another) {
		if (another instanceof Alert) {
			// Compare two Alert objects according to their type:
			//   type order Warning > Info > Clear
			final Alert other = Alert.class.cast(another);
			final int thisTypeCode = Alert.typeCode(this), otherTypeCode = Alert.typeCode(other);
			if (thisTypeCode != otherTypeCode)return thisTypeCode >= otherTypeCode? 1 : -1;

			// Compare two Alert objects of type Warning according to severity
			// Compare all others (and warnings of equal severity) according to effective
			final int thisSeverityCode = Alert.severityCode(this), otherSeverityCode = Alert.severityCode(other);
			// Severity decides only between two warnings: severe (3) against minor (1) gives 1. In
			// every other case, effective time decides in ascending order, and a missing value
			// counts as 0.
			return thisTypeCode == CONTENTTYPE_WARNING_CODE && thisSeverityCode != otherSeverityCode?
					thisSeverityCode >= otherSeverityCode? 1 : -1 :
						Long.compare(this.getEffective(), other.getEffective());
		}
		return 0;
	}

	/**
	 * Runs at most once per alert, since an existing displayGeometry is kept. host must be a
	 * GeometryHost holding a Subscription.
	 */
	public void generateDisplayGeometry(GeometryHost host) {
		final String generator = this.getGeometryGenerator();
		// Without a generator there is nothing to do, because getDisplayGeometry then returns the
		// plain geometry.
		if (generator != null && !generator.isEmpty()) {
			if (this.displayGeometry == null) {
				Subscription container = host.getSubscription();
				// only the subscription generator is supported
				if (!generator.equals(GEOMETRYGENERATOR_SUBSCRIPTION)) {
					container = null;
				}
				if (container != null) {
					// Index 0 is used as latitude and index 1 as longitude. If that point lies
					// outside the alert geometry, displayGeometry stays null and a later call
					// tries again.
					final float coordinates[] = container.getCoordinates();
					final LatLng location = new LatLng(coordinates[0],coordinates[1]);
					if (this.geometry != null && GeoUtils.containsPoint(location, this.geometry.getGeometry())) {
						Log2.root.debug("geometry generator using %s", location);
						this.displayGeometry = new GeoJson(location);
					}
				}
			}
		}
	}

	/**
	 * Returns the live object, so any change made through it shows up in every getter and in the
	 * parcel.
	 */
	public JSONObject asJSON() {
		return this.json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public String getChecksum() {
		return this.json.optString("checksum");
	}

	public String getContentType() {
		return this.json.optString("content_type");
	}

	public String getDescription() {
		return this.json.optString("description");
	}

	/**
	 * optLong yields 0 when the key is missing or not numeric.
	 */
	public long getEffective() {
		return this.json.optLong("effective");
	}

	public String getEventCode() {
		return this.json.optString("event_code");
	}

	public String getEventType() {
		return this.json.optString("event_type");
	}

	public GeoJson getGeometry() {
		return this.geometry;
	}

	public String getGeometryGenerator() {
		return this.json.optString("geometry_generator");
	}

	public String getHeadline() {
		return this.json.optString("headline");
	}

	public String getId() {
		return this.json.optString("id");
	}

	public String getIncident() {
		return this.incident;
	}

	public String getIssuer() {
		return this.json.optString("issuer");
	}

	public String getLanguage() {
		return this.json.optString("language");
	}

	public String getProviderId() {
		return this.json.optString("provider_id");
	}

	public String getSeverity() {
		return this.severity;
	}

	public String getSubject() {
		return this.json.optString("subject");
	}

	public String getWeb() {
		return this.json.optString("web");
	}

	/**
	 * Checks only that the key exists; if the value is not an array, getTopics still returns null.
	 */
	public boolean hasTopics() {
		return this.json.optJSONObject("restriction") != null &&
				this.json.optJSONObject("restriction").has("topics");
	}

	public boolean isAcknowledgeable() {
		return this.json.optBoolean("acknowledgeable",false);
	}

	public boolean isClear() {
		return Alert.CONTENTTYPE_CLEAR.equals(this.json.optString("content_type"));
	}

	public boolean isInfo() {
		return Alert.CONTENTTYPE_INFO.equals(this.json.optString("content_type"));
	}

	public boolean isRead() {
		return this.read;
	}

	public boolean isTest() {
		return Alert.EVENTCODE_TEST.equals(this.json.optString("event_code"));
	}

	public boolean isWarning() {
		return Alert.CONTENTTYPE_WARNING.equals(this.json.optString("content_type"));
	}

	public LatLngBounds getBounds() {
		return this.geometry != null? this.geometry.getBounds() : null;
	}

	public LatLngBounds getDisplayBounds() {
		final GeoJson displayGeometry = this.getDisplayGeometry();
		return displayGeometry != null? displayGeometry.getBounds() : null;
	}

	/**
	 * Once a generator is set, this returns displayGeometry, which is null until
	 * generateDisplayGeometry succeeds. Without a generator it returns the plain geometry.
	 */
	public GeoJson getDisplayGeometry() {
		return this.getGeometryGenerator() == null || this.getGeometryGenerator().isEmpty()?
				this.geometry :
					this.displayGeometry;
	}

	/**
	 * Joins the elements with newlines and no trailing newline, so ["Stay inside","Close windows"]
	 * becomes "Stay inside\nClose windows". It returns null when the array is absent or an element
	 * cannot be read.
	 */
	public String getInstruction() {
		final JSONArray instructions = this.json.optJSONArray("instruction");
		if (instructions != null) {
			try {
				final StringBuilder text = new StringBuilder();
				for (int i=0; i<instructions.length(); ++i) {
					text.append(instructions.getString(i));
					if (i < instructions.length()-1) text.append('\n');
				}
				return text.toString();
			} catch (JSONException e) {
				return null;
			}
		}
		return null;
	}

	/**
	 * "resources" must exist, because a null array is dereferenced here; call this only with i
	 * from 0 to getResourcesCount()-1. A bad index or a missing key returns null.
	 */
	public String getResourceMimeType(int i) {
		final JSONArray resources = this.json.optJSONArray("resources");
		try {
			return resources.getJSONObject(i).getString("mime_type");
		} catch (JSONException e) {
			return null;
		}
	}

	public String getResourceUri(int i) {
		final JSONArray resources = this.json.optJSONArray("resources");
		try {
			return resources.getJSONObject(i).getString("uri");
		} catch (JSONException e) {
			return null;
		}
	}

	public int getResourcesCount() {
		final JSONArray resources = this.json.optJSONArray("resources");
		return (resources != null) ? resources.length() : 0;
	}

	/**
	 * Returns null when there is no restriction or no "spatial" entry.
	 */
	public String getSpatialRestriction() {
		final JSONObject restriction = this.json.optJSONObject("restriction");
		return restriction == null ? null : restriction.optString("spatial",null);
	}

	public CharSequence[] getTopics() {
		final JSONObject restriction = this.json.optJSONObject("restriction");
		if (restriction == null) return null;
		final JSONArray topics = restriction.optJSONArray("topics");
		if (topics == null) return null;
		final CharSequence[] names = new CharSequence[topics.length()];
		// Entries that cannot be read become empty strings, so the array length always equals the
		// JSON array length.
		for (int i = 0; i < topics.length(); ++i) names[i] = topics.optString(i,"");
		return names;
	}

	public void setEffective(long effective) {
		// Turns the checked JSONException into an unchecked one so callers need no handler.
		try { this.json.put("effective",effective); } catch (JSONException e) { throw new RuntimeException(); }
	}

	/**
	 * Setting null also removes the key from the JSON. A non-null geometry is held only in the
	 * field, so a parcel round trip drops it.
	 */
	public void setGeometry(GeoJson geometry) {
		this.geometry = geometry;
		if (geometry == null) this.json.remove("geometry");
	}

	/**
	 * Changes which geometry getDisplayGeometry returns, but leaves any existing displayGeometry
	 * in place.
	 */
	public void setGeometryGenerator(String geometryGenerator) {
		try { this.json.put("geometry_generator",geometryGenerator); } catch (JSONException e) { throw new RuntimeException(); }
	}

	public void setId(String id) {
		try { this.json.put("id",id); } catch (JSONException e) { throw new RuntimeException(); }
	}

	/**
	 * Returns the value it stored, so the call can be used inside an expression.
	 */
	public String setIncident(String incident) {
		return this.incident = incident;
	}

	public void setRead(boolean isRead) {
		this.read = isRead;
	}

	@Override
	public String toString() {
		return this.json.toString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes only the JSON, so the read flag, incident, displayGeometry and any geometry set
		// through setGeometry are not carried across.
		dest.writeString(this.json.toString());
	}
}
