/*
 * Holds one provider's info index as a Parcelable: the raw JSON object with its required "infos"
 * array, plus an etag, a timestamp and the provider id. writeToParcel and CREATOR carry these four
 * values in the same fixed sequence, so a change to one side must be mirrored in the other.
 * JsonWrapper only carries a JSONObject whose toString is its JSON text.
 */
package de.fraunhofer.fokus.android.telderio.sarea;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ServiceAreaInfoIndex implements Parcelable
{
    /**
     * Must read in writeToParcel's order: json, etag, timestamp, providerId.
     */
    public static final android.os.Parcelable.Creator<ServiceAreaInfoIndex> CREATOR = new android.os.Parcelable.Creator() {

        @Override
        public final Object createFromParcel(Parcel parcel)
        {
            ServiceAreaInfoIndex servicearea;
            try
            {
                String s = parcel.readString();
                String s1 = parcel.readString();
                long l = parcel.readLong();
                // The JSON text is parsed again here, so text without an "infos" array fails in
                // the constructor and comes out as a RuntimeException.
                servicearea = new ServiceAreaInfoIndex(new JSONObject(s));
                // An empty string stands for a null etag, so an etag that really was empty also
                // comes back as null.
                if(!s1.isEmpty())
                    servicearea.etag = s1;
                servicearea.timestamp = l;
                servicearea.providerId = parcel.readString();
            }
            catch(JSONException jsonexception)
            {
                throw new RuntimeException(jsonexception);
            }
            return servicearea;
        }

        @Override
        public final Object[] newArray(int i)
        {
            return new ServiceAreaInfoIndex[i];
        }

    };
    public final JSONObject json;
    public final JSONArray infos;
    public String etag;
    public long timestamp;

    public String providerId;

    public ServiceAreaInfoIndex(JSONObject jsonobject) throws JSONException
    {
        json = jsonobject;
        // getJSONArray throws JSONException when "infos" is absent or not an array, so every
        // instance has a non-null infos.
        infos = jsonobject.getJSONArray("infos");
    }

    @Override
    public final String toString()
    {
        return (new StringBuilder("ServiceAreaInfoIndex{json=")).append(json).append(", etag='").append(etag).append("', timestamp=").append(timestamp).append(", providerId='").append(providerId).append("'}").toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int i)
    {
        parcel.writeString(json.toString());
        String s = etag;
        String s1;
        // A null etag goes out as an empty string, which createFromParcel maps back to null.
        if(s == null)
            s1 = "";
        else
            s1 = s;
        parcel.writeString(s1);
        parcel.writeLong(timestamp);
        parcel.writeString(providerId);
    }

    @Override
    public final int describeContents()
    {
        return 0;
    }

    public static final class JsonWrapper
    {

        public final JSONObject json;

        public JsonWrapper(JSONObject jsonobject)
        {
            json = jsonobject;
        }

        @Override
        public final String toString()
        {
            return json.toString();
        }
    }

}
