package de.fraunhofer.fokus.android.telderio.sarea;

import org.json.JSONObject;

/**
 * One service area info as the server sent it. The ETag comes from the HTTP answer.
 */
public final class ServiceAreaInfo
{
    public final JSONObject json;
    public final String infoId;
    public String etag;

    public ServiceAreaInfo(JSONObject jsonobject, String s)
    {
        json = jsonobject;
        infoId = s;
    }

    public final String getETag()
    {
        return etag;
    }

    public final void setETag(String s)
    {
        etag = s;
    }

    public final JSONObject asJSON()
    {
        return json;
    }
}
