/*
 * Parses the data of a push message into a Gcm part and an optional Kwrn part, and writes it back
 * out as JSON. parse tokenizes the root object, tokenizes the text of its gcm entry a second time,
 * and builds a Kwrn only when the kwrn entry is present, not null and not empty. toJson writes the
 * same keys back, and toString uses it. equals and hashCode compare the two parts by value, so
 * payloads parsed from the same data match.
 */
package de.fraunhofer.fokus.android.telderio.gcm;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class GCMPayload
{
    public final Gcm gcm;

    public final Kwrn kwrn;

    public GCMPayload(Gcm gcm, Kwrn kwrn)
    {
        this.gcm = gcm;
        this.kwrn = kwrn;
    }

    public static GCMPayload parse(String rawPayload) throws JSONException, ParseException
    {
        // The cast expects the text to start with an object; a top-level array or string throws
        // ClassCastException here, not JSONException.
        final JSONObject rootJson = (JSONObject) new JSONTokener(rawPayload).nextValue();

        // In Gcm
        final String gcmRaw = rootJson.getString("gcm");
        // getString throws JSONException when gcm is missing, so such a payload is rejected before
        // any kwrn work. Its text is tokenized again, so it must itself hold a JSON object.
        final JSONObject gcmJson = (JSONObject) new JSONTokener(gcmRaw).nextValue();
        final String gcmSound = gcmJson.optString("sound");
        final String gcmAlert = gcmJson.optString("alert");
        // A missing sound or alert becomes an empty string, and a missing critical becomes 0.
        final int gcmCritical = gcmJson.optInt("critical",0);

        Gcm gcm = new Gcm(gcmCritical, gcmSound, gcmAlert);

        Kwrn kwrn = null;
        // optString gives "" when kwrn is absent, which skips the block below and leaves kwrn
        // null.
        String kwrnRaw = rootJson.optString("kwrn");
        // a spliced message without a kwrn entry holds "kwrn":null, which optString gives as "null"
        if (rootJson.isNull("kwrn")) kwrnRaw = "";

        if (!kwrnRaw.isEmpty())
        {
            // Assumes a non-empty (otherwise, we receive an exception) kwrn element
            JSONObject kwrnJson = new JSONObject(kwrnRaw);

            // In Kwrn
            String kwrnSub = kwrnJson.optString("sub");
            // A missing test flag reads as false.
            boolean kwrnTest = kwrnJson.optBoolean("test");
            String kwrnAlert = kwrnJson.optString("alert");
            String kwrnIncident = kwrnJson.optString("incident");
            String kwrnTopic = kwrnJson.optString("topic");
            String kwrnProvider = kwrnJson.optString("provider");

            kwrn = new Kwrn(kwrnSub, kwrnTest, kwrnAlert, kwrnIncident, kwrnTopic, kwrnProvider);
        }

        return new GCMPayload(gcm, kwrn);
    }

    /**
     * equivalent of toString() but with JSON
     */
    public JSONObject toJson() throws JSONException
    {
        JSONObject rootJson = new JSONObject();

        JSONObject gcmJson = new JSONObject();
        gcmJson.putOpt("sound", gcm.sound);
        gcmJson.putOpt("alert", gcm.alert);
        // Any non-zero critical is written as 1 and zero is left out, so critical 5 is written as
        // "critical":1.
        if (gcm.critical != 0)
        {
            gcmJson.put("critical", 1);
        }

        rootJson.put("gcm", gcmJson);

        // putOpt skips null values, so null strings are left out; a null kwrn drops the whole kwrn
        // key.
        if (kwrn !=null)
        {
            JSONObject kwrnJson = new JSONObject();
            kwrnJson.putOpt("sub", kwrn.sub);
            kwrnJson.putOpt("test", kwrn.test);
            kwrnJson.putOpt("alert", kwrn.alert);
            kwrnJson.putOpt("incident", kwrn.incident);
            kwrnJson.putOpt("topic", kwrn.topic);
            kwrnJson.putOpt("provider", kwrn.provider);
            rootJson.putOpt("kwrn", kwrnJson);
        }
        return rootJson;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null) return false;
        if (getClass() != other.getClass()) return false;

        GCMPayload that = (GCMPayload) other;

        if (this.gcm == null)
        {
            if (that.gcm !=null)  return false;
        }

        else
        {
            if (!this.gcm.equals(that.gcm)) return false;
        }

        if (this.kwrn == null)
        {
            if (that.kwrn != null) return false;
        }
        else
        {
            if (!this.kwrn.equals(that.kwrn)) return false;
        }

        return true;
    }

    @Override
    public int hashCode()
    {

        // Combines both parts with the multiplier 31, with null counting as 0, to match the
        // null-aware checks in equals.
        int result = 31 + (gcm == null ? 0 : gcm.hashCode());
        result = 31 * result + (kwrn == null ? 0 : kwrn.hashCode());
        return result;
    }

    @Override
    public String toString()
    {
        try
        {
            return toJson().toString();
        }
        catch (JSONException e)
        {
            // The checked JSONException is wrapped so that toString keeps Object's signature.
            throw new RuntimeException(e);
        }
    }
}
