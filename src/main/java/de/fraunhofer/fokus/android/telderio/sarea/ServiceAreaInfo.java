/*
 * Holds one service area info's JSON with its id and the ETag the caller sets after the download.
 */
package de.fraunhofer.fokus.android.telderio.sarea;

import org.json.JSONObject;

/**
 * One service area info as the server sent it. The ETag comes from the HTTP answer.
 */
public final class ServiceAreaInfo
{
    public final JSONObject json;
    public final String infoId;
    /**
     * Null until setETag is called.
     */
    public String etag;

    public ServiceAreaInfo(JSONObject json, String infoId)
    {
        this.json = json;
        this.infoId = infoId;
    }

    public final String getETag()
    {
        return etag;
    }

    public final void setETag(String etag)
    {
        this.etag = etag;
    }

    public final JSONObject asJSON()
    {
        return json;
    }
}
