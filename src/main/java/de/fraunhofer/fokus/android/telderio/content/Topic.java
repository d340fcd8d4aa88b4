/*
 * Wraps a JSON object whose "incidents" array holds one object per incident, and gives positional
 * and id-based access to them through Entry views that are built anew on each call. Metadata such
 * as id, etag, timestamp and url is kept in fields beside the JSON rather than inside it. A parcel
 * carries the JSON text, id, etag and timestamp in that order, and the creator reads them back in
 * the same order; url is held only in memory. Entry parses an optional four-number "bbox" into map
 * bounds and reads required "alerts", "id" and "provider_id" keys, turning any JSON error into a
 * RuntimeException.
 */
package de.fraunhofer.fokus.android.telderio.content;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Topic implements Parcelable {

    /**
     * Has no JSON, so getCount is 0, getEntry returns null and toString yields the literal
     * empty-incidents object.
     */
    public static final Topic EMPTY = new Topic(null);
    public static final Parcelable.Creator<Topic> CREATOR = new Parcelable.Creator<Topic>() {
        @Override
        public Topic createFromParcel(Parcel source) {
            try {
                // Reads must match the order in writeToParcel: JSON text, id, etag, timestamp.
                String jsonStr = source.readString();
                String id = source.readString();
                String etag = source.readString();
                long timestamp = source.readLong();
                Topic topic = new Topic(jsonStr != null ? new JSONObject(jsonStr) : null);
                // An empty string is how writeToParcel encodes a null id or etag, so empty values
                // leave the field null instead of setting "".
                if (!id.isEmpty()) {
                    topic.setId(id);
                }
                if (!etag.isEmpty()) {
                    topic.setETag(etag);
                }
                topic.setTimestamp(timestamp);
                return topic;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Topic[] newArray(int size) {
            return new Topic[size];
        }
    };
    private final JSONObject json;
    private final JSONArray entries;
    private String id = null;

    private String etag = null;

    private long timestamp = 0;

    private String url = null;

    /**
     * getJSONArray fails when "incidents" is missing or not an array, so construction fails with a
     * RuntimeException instead of producing a Topic with no entries.
     */
    public Topic(JSONObject json) throws RuntimeException {
        this.json = json;
        try {
            if (json != null) {
                this.entries = json.getJSONArray("incidents");
            } else {
                this.entries = null;
            }
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String[] getAlerts() {
        List<String> result = new ArrayList<String>();
        // Flattens each entry's alerts in entry order, so entries with ["a"] and ["b","c"] give
        // ["a","b","c"]; an entry without "alerts" makes the whole call throw.
        for (int i = 0, n = getCount(); i < n; ++i) {
            Entry entry = getEntry(i);
            String[] entryAlerts = entry.getAlerts();
            result.addAll(Arrays.asList(entryAlerts));
        }
        return result.toArray(new String[result.size()]);
    }

    /**
     * Each call wraps the raw object in a new Entry, parsing its bbox again; a pos outside
     * 0..getCount()-1 throws a RuntimeException.
     */
    public Entry getEntry(int pos) throws RuntimeException {
        try {
            return (entries != null) ? new Entry(entries.getJSONObject(pos))
                    : null;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Linear scan that returns the first entry whose "id" equals the argument; it returns null
     * when nothing matches, including when id is null, and throws if a scanned entry has no "id".
     */
    public Incident getIncident(String id) {
        for (int i = 0, n = getCount(); i < n; ++i) {
            Entry entry = getEntry(i);
            if (entry.getId().equals(id)) {
                return entry.asIncident();
            }
        }
        return null;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null JSON is written as a null string, which the creator turns back into a Topic
        // without entries.
        dest.writeString(json != null ? json.toString() : null);
        dest.writeString((id != null) ? id : "");
        dest.writeString((etag != null) ? etag : "");
        dest.writeLong(timestamp);
    }

    public JSONObject asJson() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public int getCount() {
        return (entries != null) ? entries.length() : 0;
    }

    public String getETag() {
        return etag;
    }

    public String getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    /**
     * True as soon as there is one entry, even if that entry's "alerts" array is empty.
     */
    public boolean hasAlerts() {
        return (getCount() > 0);
    }

    public void setETag(String etag) {
        this.etag = etag;
    }

    /**
     * Returns its argument so the caller can assign and use the id in one expression.
     */
    public String setId(String id) {
        this.id = id;
        return id;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public String toString() {
        return json != null ? json.toString() : "{\"incidents\": []}";
    }

    public static class Entry {
        private final JSONObject json;
        private final LatLngBounds bbox;

        public Entry(JSONObject json) {
            this.json = json;
            // support for optional attribute bbox in each entry
            try {
                JSONArray bbox = json.optJSONArray("bbox");
                if (bbox != null) {
                    if (bbox.length() == 4) {
                        // Array order is [lng1, lat1, lng2, lat2]: index 1 and 0 form the
                        // southwest corner, index 3 and 2 the northeast, so [13.3, 52.5, 13.5,
                        // 52.6] gives (52.5, 13.3) to (52.6, 13.5).
                        this.bbox = new LatLngBounds(new LatLng(
                                bbox.getDouble(1), bbox.getDouble(0)),
                                new LatLng(bbox.getDouble(3), bbox
                                        .getDouble(2)));
                    } else {
                        // Any length other than four is rejected and surfaces from the constructor
                        // as a RuntimeException.
                        throw new JSONException("improper bbox: " + bbox);
                    }
                } else {
                    this.bbox = null;
                }
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        public String[] getAlerts() throws RuntimeException {

            try {
                // "alerts" is required; each element is read with getString, so non-string values
                // are converted to their text.
                JSONArray alerts = json.getJSONArray("alerts");
                String[] result = new String[alerts.length()];

                for (int i = 0; i < alerts.length(); ++i) {
                    result[i] = alerts.getString(i);
                }

                return result;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        public String getId() {
            try {
                return json.getString("id");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        public String getProviderId() throws RuntimeException {
            try {
                return json.getString("provider_id");
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        public Incident asIncident() {
            return new Incident(json);
        }

        public LatLngBounds getBBox() {
            return bbox;
        }

        @Override
        public String toString() {
            return json.toString();
        }
    }
}
