/*
 * Holds the kwrn part of a payload in six final fields. equals compares every field without
 * failing on null and returns at the first mismatch. hashCode folds the same six fields in the
 * same order, so objects that are equal also hash alike. GCMPayload.parse fills the fields from
 * optString, so in parsed objects a missing value is an empty string, not null.
 */
package de.fraunhofer.fokus.android.telderio.gcm;

/**
 * The "kwrn" element of a push message: sub, test, alert, incident, topic and provider.
 */
public class Kwrn
{
    public final String sub;
    public final String alert;
    public final String incident;
    public final String topic;
    public final String provider;


    @Deprecated
    public Kwrn(String sub, boolean test, String alert, String incident, String topic, String provider)
    {
        this.sub = sub;
        this.test = test;
        this.alert = alert;
        this.incident = incident;
        this.topic = topic;
        this.provider = provider;
    }

    /**
     * This field is declared after the constructor, but it is still final and the constructor is
     * the only place that sets it.
     */
    public final boolean test;

    @Override
    public boolean equals(Object other)
    {
        if (this == other) return true;
        if (other == null) return false;
        if (getClass() != other.getClass()) return false;

        Kwrn that = (Kwrn) other;

        if (this.alert == null)
        {
            if (that.alert != null) return false;
        }
        else if (!this.alert.equals(that.alert)) return false;

        if (this.incident == null)
        {
            if (that.incident != null) return false;
        }
        else if (!this.incident.equals(that.incident)) return false;

        if (this.provider == null)
        {
            if (that.provider != null) return false;
        }
        else if (!this.provider.equals(that.provider)) return false;

        if (this.sub == null)
        {
            if (that.sub != null) return false;
        }
        else if (!this.sub.equals(that.sub)) return false;

        if (this.test !=that.test) return false;

        if (this.topic == null)
        {
            if (that.topic != null) return false; // if that.topic is not null, not equal
        }
        else if (!this.topic.equals(that.topic)) return false; // if equal, ok

        return true;
    }

    @Override
    public int hashCode()
    {
        // The hash starts from 31 rather than 0, so an object whose strings are all null and whose
        // test is false still hashes to a fixed non-zero value.
        int result = 31 + (this.alert == null ? 0 : this.alert.hashCode());
        result = 31 * result  + (incident == null ? 0 : incident.hashCode());
        result = 31 * result  + (provider == null ? 0 : provider.hashCode());
        result = 31 * result  + (sub == null ? 0 : sub.hashCode());
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
        result = 31 * result  + (test ? 1231 : 1237);
        result = 31 * result  + (topic == null ? 0 : topic.hashCode());
        return result;
    }
}
