/*
 * Wraps one provider's service area JSON, picking out its properties and feature list at
 * construction and keeping the ETag beside them. getCount and getEntry walk the features: each
 * call of getEntry parses the feature's geometry through GeoJson and builds a new ServiceAreaEntry
 * carrying the feature's id, the provider id and the geometry's bounds. Setting the content URL
 * writes into the same properties object that json holds.
 */
package de.fraunhofer.fokus.android.telderio.sarea;

import com.google.android.gms.maps.model.LatLngBounds;

import de.fraunhofer.fokus.android.telderio.geo.GeoJson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One provider's service area: {"service_area":{"properties":{...},"features":[...]}}. The
 * properties give the content URL and the provider's names; each feature is one area with its
 * own names, priority and geometry. The ETag comes from the HTTP answer.
 */
public final class ServiceArea
{
    /**
     * properties and features are parts of this object, not copies, so changes through them show
     * when json is written out.
     */
    public final JSONObject json;
    public final JSONObject properties;
    public final JSONArray features;
    public final String providerId;
    /**
     * Null until setETag is called; the constructor never sets it.
     */
    public String etag;

    /**
     * Throws JSONException when "service_area" or its "properties" is missing. "features" may be
     * absent, as in the skeleton ServiceAreaStore.readArea builds.
     */
    public ServiceArea(JSONObject json, String providerId) throws JSONException
    {
        this.json = json;
        this.providerId = providerId;
        JSONObject area = json.getJSONObject("service_area");
        properties = area.getJSONObject("properties");
        // Null when absent; getCount then reports 0.
        features = area.optJSONArray("features");
    }

    public final String getETag()
    {
        return etag;
    }

    public final void setETag(String etag)
    {
        this.etag = etag;
    }

    /**
     * Returns null when the properties carry no "url".
     */
    public final String getContentUrl()
    {
        return properties.optString("url", null);
    }

    public final void setContentUrl(String url) throws JSONException
    {
        properties.put("url", url);
    }

    /**
     * "" when absent.
     */
    public final String getShorthand()
    {
        return properties.optString("shorthand");
    }

    /**
     * "" when absent.
     */
    public final String getLonghand()
    {
        return properties.optString("longhand");
    }

    public final boolean isAreaInfosAvailable()
    {
        return properties.optBoolean("area_infos_available");
    }

    public final int getCount()
    {
        // Callers that loop up to getCount never call getEntry on a missing feature list.
        return features == null ? 0 : features.length();
    }

    /**
     * Each feature needs an "id" and a "geometry" that GeoJson.fromJson can read.
     */
    public final ServiceAreaEntry getEntry(int i) throws JSONException
    {
        // Throws JSONException when the index is out of range or the item is not an object.
        JSONObject feature = features.getJSONObject(i);
        GeoJson geojson = GeoJson.fromJson(feature);
        // A feature without "id" throws here, after its geometry has already been parsed.
        ServiceAreaEntry entry = new ServiceAreaEntry(feature.getString("id"), providerId, geojson.getBounds(), feature);
        entry.geometry = geojson;
        return entry;
    }

    /**
     * One area of a provider. shorthand and longhand stay null when the feature has none, so the
     * provider's names are used instead.
     */
    public static class ServiceAreaEntry
    {
        public final String id;
        public final String providerId;
        public final LatLngBounds bounds;
        public String shorthand;
        public String longhand;
        public String type;
        public int priority;
        public GeoJson geometry;

        public ServiceAreaEntry(String id, String providerId, LatLngBounds bounds, JSONObject feature) throws JSONException
        {
            this.id = id;
            this.providerId = providerId;
            this.bounds = bounds;
            // Without "properties" every optional field stays at its default: names and type null,
            // priority 0.
            JSONObject props = feature.optJSONObject("properties");
            if(props != null)
            {
                shorthand = props.optString("shorthand", null);
                longhand = props.optString("longhand", null);
                type = props.optString("type", null);
                // A missing or non-numeric priority reads as 0.
                priority = props.optInt("priority");
            }
        }

        @Override
        public String toString()
        {
            return "ServiceAreaEntry{id='" + id + "', providerId='" + providerId + "', type='" + type + "', priority=" + priority + "}";
        }
    }
}
