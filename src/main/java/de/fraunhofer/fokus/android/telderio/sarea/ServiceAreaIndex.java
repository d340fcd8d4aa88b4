/*
 * Wraps the service area index JSON and hands out its "service_areas" items one at a time as Entry
 * objects, each of which reads a provider id and ETag at construction and its bounding box only
 * when asked. The index's own ETag and fetch time are plain fields the caller sets.
 */
package de.fraunhofer.fokus.android.telderio.sarea;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The service area index: one entry per provider with the ETag of its service area and the
 * provider's bounding box. The ETag and fetch time come from the HTTP answer, not from the JSON.
 */
public final class ServiceAreaIndex
{
    public final JSONObject json;
    public final JSONArray areas;
    /**
     * Null until setETag; the constructor leaves both this and timestamp unset.
     */
    public String etag;
    public long timestamp;

    /**
     * Throws JSONException when "service_areas" is missing or not an array.
     */
    public ServiceAreaIndex(JSONObject json) throws JSONException
    {
        this.json = json;
        areas = json.getJSONArray("service_areas");
    }

    public final String getETag()
    {
        return etag;
    }

    public final void setETag(String etag)
    {
        this.etag = etag;
    }

    public final long getTimestamp()
    {
        return timestamp;
    }

    public final void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public final int getCount()
    {
        return areas.length();
    }

    public final Entry getEntry(int i) throws JSONException
    {
        // Builds a new Entry on every call; an item lacking provider_id or etag throws
        // JSONException.
        return new Entry(areas.getJSONObject(i));
    }

    public final JSONObject asJSON()
    {
        return json;
    }

    /**
     * One provider of the index. "provider_id" and "etag" are required; "bbox" is read on demand.
     */
    public static final class Entry
    {
        public final JSONObject json;
        public final String providerId;
        public final String etag;

        public Entry(JSONObject json) throws JSONException
        {
            this.json = json;
            providerId = json.getString("provider_id");
            etag = json.getString("etag");
        }

        public final String getProviderId()
        {
            return providerId;
        }

        public final String getETag()
        {
            return etag;
        }

        /**
         * "bbox" is [west, south, east, north] in degrees, longitude first.
         */
        public final LatLngBounds getBounds() throws JSONException
        {
            JSONArray bbox = json.getJSONArray("bbox");
            // Example: bbox [5.9, 47.3, 15.0, 55.1] gives southwest (47.3, 5.9) and northeast
            // (55.1, 15.0); fewer than four numbers throws JSONException, and the Maps library
            // rejects a south latitude above the north one.
            return new LatLngBounds(new LatLng(bbox.getDouble(1), bbox.getDouble(0)), new LatLng(bbox.getDouble(3), bbox.getDouble(2)));
        }

        @Override
        public final String toString()
        {
            // Prints the item's whole JSON, not just its id.
            return json.toString();
        }
    }
}
