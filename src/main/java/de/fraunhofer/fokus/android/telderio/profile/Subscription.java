/*
 * Wraps one subscription entry of the device JSON and reads and writes its fields directly in that
 * shared object, with missing fields read as null, 0 or false. isValid combines the getters to
 * judge whether the entry is complete for its type. Parceling carries the entry as JSON text, so
 * the entry read back from a parcel wraps a new object and no longer shares the device's.
 */
package de.fraunhofer.fokus.android.telderio.profile;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One entry of the device's "subscriptions": the guardian angel (type 0), a place (1) or a topic
 * (2). It wraps the entry itself, not a copy, so setters change the device's JSON as well.
 */
public final class Subscription implements Parcelable {

	public static final int TYPE_GUARDIAN_ANGEL = 0;
	public static final int TYPE_PLACE = 1;
	public static final int TYPE_TOPIC = 2;

	/**
	 * A string that is not a JSON object makes createFromParcel throw a RuntimeException.
	 */
	public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
		@Override
		public Subscription createFromParcel(Parcel in) {
			try {
				return new Subscription(new JSONObject(in.readString()));
			} catch (JSONException e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Subscription[] newArray(int size) {
			return new Subscription[size];
		}
	};

	private final JSONObject json;

	public Subscription(JSONObject json) {
		this.json = json;
	}

	public String getId() {
		return json.optString("id", null);
	}

	public int getType() {
		// A missing type reads as 0, which is TYPE_GUARDIAN_ANGEL.
		return json.optInt("type");
	}

	public String getLabel() {
		return json.optString("label", null);
	}

	public void setLabel(String label) {
		put("label", label);
	}

	public String getTopicId() {
		return json.optString("topic_id", null);
	}

	public String getProviderId() {
		return json.optString("provider_id", null);
	}

	public boolean isEnabled() {
		return json.optBoolean("enabled");
	}

	public void setEnabled(boolean enabled) {
		put("enabled", enabled);
	}

	/**
	 * Returns a new array [latitude, longitude] from the Point geometry ([longitude, latitude] in
	 * the JSON), or null when there is none.
	 */
	public float[] getCoordinates() {
		final JSONObject geometry = json.optJSONObject("geometry");
		final JSONArray coordinates = geometry != null ? geometry.optJSONArray("coordinates") : null;
		if (coordinates == null || coordinates.length() < 2) {
			return null;
		}
		// Example: coordinates [13.4, 52.5] give {52.5, 13.4}; a missing number reads as NaN.
		return new float[]{(float) coordinates.optDouble(1), (float) coordinates.optDouble(0)};
	}

	public void setCoordinates(float[] latLng) {
		try {
			// Replaces any existing geometry with a new Point; latLng needs at least two elements,
			// latitude first.
			final JSONObject geometry = new JSONObject().put("type", "Point")
					.put("coordinates", new JSONArray().put((double) latLng[1]).put((double) latLng[0]));
			json.put("geometry", geometry);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * A topic needs its topic and provider; the guardian angel and places need coordinates other
	 * than the (0, 0) placeholder.
	 */
	public boolean isValid() {
		if (getType() == TYPE_TOPIC) {
			return getTopicId() != null && getProviderId() != null;
		}
		final float[] coordinates = getCoordinates();
		// Only the exact point (0, 0) counts as unset; (0, 13.4) is valid.
		return coordinates != null && (coordinates[0] != 0f || coordinates[1] != 0f);
	}

	/**
	 * Returns the wrapped object itself, so changes to it show in this subscription and the other
	 * way round.
	 */
	public JSONObject asJSON() {
		return json;
	}

	private void put(String key, Object value) {
		try {
			json.put(key, value);
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	/** The JSON text: the body of the subscription's PUT. */
	@Override
	public String toString() {
		return json.toString();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(json.toString());
	}
}
