/*
 * Describes a topic through a wrapped JSON object: text and number fields are read with opt
 * accessors, so absent keys give "" or 0 instead of throwing. Icon and background URLs are picked
 * from per-scale entries according to screen density. Downloaded image bytes, etag and timestamp
 * are set from outside and live only in fields; a parcel carries just the JSON text, so after
 * unparceling those fields are back to null or 0.
 */
package de.fraunhofer.fokus.android.telderio.content;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;

import app.log.Log2;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicDescription implements Parcelable {

    private static final int ADJUSTMENT_NONE = 0;
    private static final int ADJUSTMENT_ADJUSTABLE = 1;
    private static final int ADJUSTMENT_ADJUSTED = 2;

    public static final Parcelable.Creator<TopicDescription> CREATOR = new Parcelable.Creator<TopicDescription>() {
        @Override
        public final TopicDescription createFromParcel(Parcel source) {
            try {
                return new TopicDescription(new JSONObject(source
                        .readString()));
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public final TopicDescription[] newArray(int size) {
            return new TopicDescription[size];
        }
    };
    private final JSONObject json;
    private String etag;

    private byte[] backgroundBytes;

    private byte[] iconBytes;
    private long timestamp;

    public TopicDescription(JSONObject json) throws JSONException {
        this.json = json;
    }

    /**
     * The object under key maps scale ids "1x", "2x" and "3x" to URLs; a missing key yields null
     * silently, a missing scale is logged and also yields null.
     */
    private String getImageUrl(String key, float dpi) {
        JSONObject imageObj = json.optJSONObject(key);
        if (imageObj != null) {
            try {
                return imageObj.getString(getImageScaleId(dpi));
            } catch (JSONException e) {
                Log2.root.errorWithException(e, "could not get image url from imageUrls");
            }
        }
        return null;
    }

    public String getBackground(float dpi) {
        return getImageUrl("background", dpi);
    }

    public String getIcon(float dpi) {
        return getImageUrl("icon", dpi);
    }

    /**
     * Tells whether bytes were stored with setBackgroundImage, unlike hasBackground, which only
     * checks the JSON key.
     */
    public boolean hasBackgroundImage() {
        boolean hasBG = backgroundBytes != null;
        Log2.root.debug("hasBackgroundImage: " + hasBG);
        return hasBG;
    }

    public boolean hasIconImage() {
        boolean hasIcon = iconBytes != null;
        Log2.root.debug("hasIconImage: " + hasIcon);
        return hasIcon;
    }

    private static String getImageScaleId(float dpi) {
        // DENSITY_MEDIUM is 160 and DENSITY_XXHIGH is 480, so 160 maps to "1x", 240 and 320 to
        // "2x", and 480 or more to "3x".
        if (dpi <= DisplayMetrics.DENSITY_MEDIUM) {
            return "1x";
        } else if (dpi >= DisplayMetrics.DENSITY_XXHIGH) {
            return "3x";
        }
        return "2x";
    }

    public JSONObject asJSON() {
        return json;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public byte[] getBackgroundImage() {
        return backgroundBytes;
    }

    public String getDescription() {
        return json.optString("description");
    }

    public String getEtag() {
        return etag;
    }

    /**
     * Returns 0 when "expires" is absent or not a number.
     */
    public long getExpires() {
        return json.optLong("expires");
    }

    public byte[] getIconImage() {
        return iconBytes;
    }

    public String getId() {
        return json.optString("id");
    }

    public String getLabel() {
        return json.optString("label");
    }

    public String getLanguage() {
        return json.optString("language");
    }

    public String getProviderId() {
        return json.optString("provider_id");
    }

    public String getSublabel() {
        return json.optString("sublabel");
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getWeb() {
        return json.optString("web");
    }

    /**
     * True whenever the key exists, whatever its value, so getBackground can still return null.
     */
    public boolean hasBackground() {
        return json.has("background");
    }

    public boolean hasIcon() {
        return json.has("icon");
    }

    public void setBackgroundImage(byte[] bytes) {
        this.backgroundBytes = bytes;
    }

    public void setETag(String etag) {
        this.etag = etag;
    }

    public void setIconImage(byte[] bytes) {
        this.iconBytes = bytes;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public String toString() {
        return json.toString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(json.toString());
    }
}
