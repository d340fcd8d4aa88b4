/*
 * Wraps a device profile JSON object whose "subscriptions" array holds entries of type 0 (guardian
 * angel), 1 (static) or 2 (topic based), and keeps per-type lists of array positions so lookups by
 * type need not scan every entry. Alongside the JSON it carries an etag, a guardian-angel flag and
 * a map of subscription tokens, which are not stored in the JSON. All four travel through
 * writeToParcel and CREATOR, and copy() uses that round trip to build an independent instance.
 * Adding a subscription appends it and records its position; deleting one builds a new array and
 * rebuilds every index. Most methods synchronize on the instance.
 */
package de.fraunhofer.fokus.android.telderio.profile;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import app.log.Log2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Device implements Parcelable {

    /**
     * asJSON hands out this same object, and its "subscriptions" entry is the array held below;
     * the index lists are rebuilt only by the constructor and deleteSubscription.
     */
    private final JSONObject profile;

    /**
     * Starts as the array stored in profile; deleteSubscription replaces it with a filtered copy
     * and puts that copy back into profile so both keep pointing at the same array.
     */
    private JSONArray subscriptions;

    // Indices for fast access
    
    private int gaIndex = -1;

    /**
     * Both lists hold positions into subscriptions in ascending scan order, for types 1 and 2;
     * gaIndex is -1 while no type-0 entry exists.
     */
    private final List<Integer> staticIndexes = new ArrayList<Integer>(5);    
    private final List<Integer> topicIndexes = new ArrayList<Integer>(5);
    // are we expecting the device to be registered for GA-specific alerts?
    private boolean gaEnabledIfPossible;
    
    /**
     * Token type to token; setSubscriptionTokens swaps in the caller's map, and the parcel form
     * stores it as a Bundle of strings.
     */
    private Map<String, String> tokens = new HashMap<String, String>(2);

    /**
     * Null means no etag; writeToParcel writes null as "" and createFromParcel turns "" back into
     * null.
     */
    private String etag;

    /**
     * Throws JSONException when the profile has no "subscriptions" array, and RuntimeException
     * when rebuildIndex meets a second type-0 entry or an unknown type.
     */
    public Device(final JSONObject profile) throws JSONException {
        this.profile = profile;
        this.subscriptions = profile.getJSONArray("subscriptions");
        checkHandle();
        rebuildIndex();
    }

    /**
     * getHandle gives null both for a missing key and for JSON null, so this writes
     * JSONObject.NULL and the key is always present afterwards.
     */
    private synchronized void checkHandle() {
        final String handle = getHandle();
        if (handle == null) {
            setHandle(null);
        }
    }

    /**
     * Positions follow array order, so for types [1, 0, 2, 1] the result is gaIndex 1, static [0,
     * 3] and topic [2].
     */
    private void rebuildIndex() throws JSONException {
        // reset index
        gaIndex = -1;
        staticIndexes.clear();
        topicIndexes.clear();
        
        // rebuild index
        for (int i = 0; i < subscriptions.length(); i++) {
            final JSONObject s = subscriptions.getJSONObject(i);            
            switch (s.getInt("type")) {
            case 0: // guardian angel
        	// The exception leaves the indexes only partly rebuilt, holding the entries seen
        	// before the duplicate.
        	if (gaIndex >= 0)
        	    throw new RuntimeException("rebuildIndex: guardian angel subscription already exists");

        	gaIndex = i;
        	break;
            case 1: // static
        	staticIndexes.add(i);
        	break;
            case 2: // topic based
        	topicIndexes.add(i);
        	break;
            default:
        	throw new RuntimeException("rebuildIndex: unexpected subscription type");
            }
        }
    }

    /**
     * Builds a new array with every entry except position i, packed by n: [a, b, c] with i = 1
     * gives [a, c], and an i outside the range gives a full copy.
     */
    private static JSONArray remove(final JSONArray array, final int i) throws JSONException {
        final JSONArray result = new JSONArray();
        int n = 0;
        for (int o = 0; o < array.length(); o++) {
            if (o != i) {
                result.put(n++, array.get(o)); 
            }
        }
        return result;
    }

    /**
     * Copies each token into a string entry of a Bundle so the map can be written with
     * writeBundle.
     */
    private static Bundle toBundle(final Map<String, String> tokens) {
    	final Set<String> keys = tokens.keySet();
    	final Bundle b = new Bundle(keys.size());
    	for (final String k : keys) {
    		b.putString(k, tokens.get(k));
    	}
    	return b;
    }

    /**
     * Reverse of toBundle; Bundle.getString yields null for a value that is not a String.
     */
    private static Map<String, String> toMap(final Bundle bundle) {
    	final Map<String, String> map = new HashMap<String, String>(bundle.keySet().size());
    	for (final String k : bundle.keySet()) {
    		map.put(k, bundle.getString(k));
    	}
    	return map;
    }

    public synchronized void addSubscription(final Subscription subscription) {
    	addSubscriptionAsJson(subscription.asJSON());
    }
    
    /**
     * The new entry is appended only once its type is accepted, so its position is the old length.
     */
    public synchronized void addSubscriptionAsJson(final JSONObject subscription) {
        try {
            final int index = subscriptions.length();
            switch (subscription.getInt("type")) {
            case 0: // guardian angel
        	// The check runs before put, so a rejected entry leaves both the array and the indexes
        	// unchanged.
        	if (gaIndex >= 0)
        	    throw new RuntimeException("addSubscription: guardian angel subscription already exists");

        	gaIndex = index;
        	break;
            case 1: // static
        	staticIndexes.add(index);
        	break;
            case 2: // topic based
        	topicIndexes.add(index);
        	break;
            default:
        	throw new RuntimeException("addSubscription: unexpected subscription type");
            }
            subscriptions.put(subscription);
            
        } catch (final JSONException e) {
            // A missing or non-numeric "type" lands here before anything is appended.
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Deep copy through a parcel: a is written and marshalled to bytes, the bytes are unmarshalled
     * into b, and b is rewound to position 0 so createFromParcel reads from the start. The result
     * parses a new JSONObject and a new token map, sharing neither with this instance.
     */
    public Device copy() {
    	final Parcel a = Parcel.obtain();
    	final Parcel b = Parcel.obtain();
		writeToParcel(a, 0);
		final byte[] bytes = a.marshall();
		b.unmarshall(bytes, 0, bytes.length);
		b.setDataPosition(0);
		final Device device = Device.CREATOR.createFromParcel(b);
		a.recycle();
		b.recycle();
		return device;
    }
    
    /**
     * An unknown id is only logged. After removal every later entry moves down one position, which
     * is why the whole index is rebuilt.
     */
    public synchronized void deleteSubscription(final String subscriptionid) {
        try {
            final int index = findSubscription(subscriptionid);
            if (index >= 0) {
                this.subscriptions = remove(subscriptions, index);
                profile.put("subscriptions", subscriptions);
                rebuildIndex();
            }
            else {
                Log2.root.error("deleteSubscription: subscription with id " + subscriptionid + " does not exist");
            }
        }
        catch (final JSONException e) {
            throw new RuntimeException("deleteSubscription", e);
        }
    }

    /**
     * Compares etag, the flag, the profile's serialized text and the token maps; the index fields
     * are not compared.
     */
    @Override
    public boolean equals(final Object obj) {
	if (this == obj)
	    return true;
	if (obj == null)
	    return false;
	if (getClass() != obj.getClass())
	    return false;
	final Device other = (Device) obj;
	if (etag == null) {
	    if (other.etag != null)
		return false;
	} else if (!etag.equals(other.etag))
	    return false;
	if (gaEnabledIfPossible != other.gaEnabledIfPossible)
		return false;
	if (profile == null) {
	    if (other.profile != null)
		return false;
	} else if (!profile.toString().equals(other.profile.toString())) {
	    return false;
	}
	if (tokens == null) {
	    if (other.tokens != null)
		return false;
	} else if (!tokens.equals(other.tokens)) {
	    return false;
	}
	return true;
    }

    /**
     * Scans every entry and returns its position in the whole array, or -1; getString throws when
     * an entry has no "id".
     */
    public synchronized int findSubscription(final String subscriptionid) throws JSONException {
        for (int i = 0; i < subscriptions.length(); i++) {
            if (subscriptionid.equals(subscriptions.getJSONObject(i).getString("id"))) {
                return i;
            }
        }
        return -1;
    }
    
    /**
     * Searches only type-1 entries but returns a position in the whole array; optString gives ""
     * for an entry without a label, so "" matches those entries.
     */
    public synchronized int findSubscriptionByLabel(final String label)
	    throws JSONException {
	for (int i = 0; i < staticIndexes.size(); i++) {
	    if (label.equals(subscriptions.getJSONObject(staticIndexes.get(i))
		    .optString("label")))
		return staticIndexes.get(i);
	}
	return -1;
    }

    /**
     * Searches only type-2 entries by "topic_id" and returns a position in the whole array.
     */
    public synchronized int findTopicSubscription(final String topicid) throws JSONException {
        for (int i = 0; i < topicIndexes.size(); i++) {
        	if (topicid.equals(subscriptions.getJSONObject(topicIndexes.get(i)).getString("topic_id"))) {
        		return topicIndexes.get(i);
        	}
        }
        return -1;
    }
    
    public synchronized String getHandle() {
        try {
            return profile.isNull("handle") ? null : profile.getString("handle");
        }
        catch (final JSONException e) {
            Log2.root.debugWithException(e, "could not get handle");
            return null;
        }
    }
    
    /**
     * Unlike the find methods, this returns a position within the list for that type, the form
     * getSubscription(type, index) expects; an unknown type has count -1, so the loop is skipped
     * and -1 is returned.
     */
    public synchronized int getIndex(final int type, final String id) {
        final int count = getSubscriptionCount(type);
	for (int i = 0; i < count; i++) {
	    if (getSubscription(type, i).getId().equals(id))
		return i;
	}
	return -1;
    }
    
    /**
     * A negative index, such as gaIndex when no type-0 entry exists, returns null; an index past
     * the end fails as a RuntimeException.
     */
    public synchronized Subscription getSubscription(final int index) {
        try {
        	return index >= 0 ? new Subscription(subscriptions.getJSONObject(index)) : null;
        }
        catch (final JSONException e) {
            throw new RuntimeException("could not get subscription at " + index + " from subscriptions " + subscriptions, e);
        }
    }
    
    public synchronized JSONObject getSubscriptionAsJson(final String subscriptionid) throws JSONException {
        final int index = findSubscription(subscriptionid);
        // Returns the stored entry itself, so changes to it alter the profile.
        return index >= 0 ? (JSONObject) subscriptions.get(index) : null;
    }

    public synchronized int getSubscriptionCount() {
        return subscriptions.length();
    }

    public synchronized boolean hasTopicSubscriptions() {
        return topicIndexes.size() > 0;
    }

    @Override
    public int hashCode() {
	final int prime = 31;
	int result = 1;
	result = prime * result + ((etag == null) ? 0 : etag.hashCode());
	result = prime * result + (gaEnabledIfPossible ? 1231 : 1237);
	result = prime * result
		+ ((profile == null) ? 0 : profile.toString().hashCode());
	result = prime * result + ((tokens == null) ? 0 : tokens.hashCode());
	return result;
    }
    
	/**
	 * A null or empty token is ignored and any earlier token for that type stays.
	 */
	public void putSubscriptionToken(final String type, final String token) {
		if (token != null && !token.isEmpty())
			tokens.put(type, token);
	}

    /**
     * Null is stored as JSONObject.NULL so the "handle" key stays present; a failed put is only
     * logged.
     */
    public synchronized void setHandle(final String handle) {
        try {
	    profile.put("handle", handle == null ? JSONObject.NULL : handle);
	}
        catch (final JSONException e) {
            Log2.root.warnWithException(e, "could not put handle");
	}
    }

    @Override
    public synchronized String toString() {
	return profile.toString() + "; Tokens: " + tokens;
    }

    /**
     * True as soon as any subscription, of any type, is enabled; with no subscriptions the result
     * is false.
     */
    public synchronized boolean wantsNotifications() {
        final int count = getSubscriptionCount();
	for (int i = 0; i < count; i++) {
	    if (getSubscription(i).isEnabled())
		return true;
	}
	return false;
    }
    
    @Override
    public synchronized void writeToParcel(final Parcel out, final int flags) {
        out.writeString(profile.toString());
        out.writeString(etag == null ? "" : etag);
        out.writeInt(gaEnabledIfPossible ? 1 : 0);
    	out.writeBundle(toBundle(tokens));
    }

    public static final Parcelable.Creator<Device> CREATOR = new Creator<Device>() {

        @Override
        public Device createFromParcel(final Parcel in) {
            try {
	        final String profileString = in.readString();
	        final String eTagString = in.readString();
	        final int gaEnabled = in.readInt();
	        final Map<String, String> tokens = toMap(in.readBundle(Device.class.getClassLoader()));
	        final Device device = new Device(new JSONObject(profileString));
	        if (!eTagString.isEmpty()) {
	            device.setETag(eTagString);
		}
	        device.setGAEnabledIfPossible(gaEnabled != 0);
	        device.setSubscriptionTokens(tokens);
	        device.checkHandle();
	        return device;
	    }
            catch (final JSONException e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public Device[] newArray(final int size) {
            return new Device[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

	/**
	 * Type 0 counts 0 or 1; an unknown type gives -1, which makes the loops in getIndex and
	 * wantsNotifications(int) run zero times.
	 */
	public synchronized int getSubscriptionCount(final int type) {
	    Log2.root.verbose("getSubscriptionCount of type " + type + "; ga: " + gaIndex + " static: " + staticIndexes.size() + ", topic: " + topicIndexes.size());
	    switch (type) {
	    case 0: // guardian angel
		return gaIndex >= 0 ? 1 : 0;
	    case 1: // static
		return staticIndexes.size();
	    case 2: // topic based
		return topicIndexes.size();
	    default: 
		return -1;
	    }	    
	}

	/**
	 * Index counts within the list for that type and is ignored for type 0, which returns null
	 * when no type-0 entry exists; for types 1 and 2 an index outside the list throws from
	 * List.get.
	 */
	public synchronized Subscription getSubscription(final int type, final int index) {
	    switch (type) {
	    case 0: // guardian angel
		return getSubscription(gaIndex);
	    case 1: // static
		return getSubscription(staticIndexes.get(index));
	    case 2: // topic based
		return getSubscription(topicIndexes.get(index));
	    default: 
		return null;
	    }	    
	}

	public synchronized boolean wantsNotifications(final int type) {
	    	final int count = getSubscriptionCount(type);
		for (int i = 0; i < count; i++) {
		    if (getSubscription(type, i).isEnabled())
			return true;
		}
		return false;
	}

	/**
	 * Returns null when no entry has that id.
	 */
	public synchronized Subscription getSubscription(final String subscriptionid) {
	    try {
		final JSONObject subscription = getSubscriptionAsJson(subscriptionid);
		return subscription != null ? new Subscription(subscription) : null;
	    }
	    catch (final JSONException e) {
		throw new RuntimeException(e);
	    }
	}

	public JSONObject asJSON() {
	    return profile;
	}

	public String getETag() {
	    return this.etag;
	}
	
	public String getSubscriptionToken(final String type) {
	    return this.tokens.get(type);
	}
	
	/**
	 * Returns the live map, so changes made by the caller show up in this device.
	 */
	public Map<String, String> getSubscriptionTokens() {
            return tokens;
        }

	public boolean isGAEnabledIfPossible() {
	    return this.gaEnabledIfPossible;
	}

	public String removeSubscriptionToken(final String type) {
	    return this.tokens.remove(type);
	}

	public void setETag(final String etag) {
	    this.etag = etag;
	}
	
	/**
	 * Returns the value just assigned.
	 */
	public boolean setGAEnabledIfPossible(final boolean enabled) {
	    return this.gaEnabledIfPossible = enabled;
	}

        public void setSubscriptionTokens(final Map<String, String> tokens) {
            this.tokens = tokens;
        }
}
