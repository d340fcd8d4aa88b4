/*
 * Keeps one device profile and its subscriptions in SharedPreferences and keeps it in step with
 * the server's "device" REST resource. Local changes are written to preferences first and set the
 * dirty flag. They are then sent either as a single subscription request or through a full device
 * sync, and both pass the stored ETag along. The in-memory Device and the dirty, synced and
 * createdLocally flags are shared by all methods, and most server responses update them and write
 * the dirty flag back to preferences. Map bounds for the subscriptions are recomputed after
 * changes and served by getBounds, and getInstance hands out one shared instance.
 */
package profile;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;

import app.alert.JwtUtil;
import config.ServerConfig;
import app.telderio.handlers.VoidCallback;
import app.log.Log2;
import app.net.ApiClient;
import app.net.HttpResponse;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import de.fraunhofer.fokus.android.telderio.geo.GeoUtils;
import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.ProfileException;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.util.net.RestException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ProfileManager
{
    /**
     * Reads any stored device at once, so device, dirty, lastSyncTime and bounds are already set
     * from preferences before the first sync.
     */
    @SuppressLint("InlinedApi")
    public ProfileManager(final Context context)
    {
        Log2.Broadcast log=Log2.root;
        log.debug("creating profile manager %s", context);

        mContext=context;
        // Every device key below lives in this one preferences file. Service status uses a
        // separate file.
        prefs=context.getSharedPreferences("kwrn:pref:id:device", Context.MODE_MULTI_PROCESS);
        loadDevice();
    }

    public static synchronized ProfileManager getInstance(final Context context)
    {
        // Only the application context is kept, so the shared instance does not hold on to the
        // caller's activity. Later calls ignore their context argument.
        if(instance==null)
            instance=new ProfileManager(context.getApplicationContext());
        Log2.root.debug("getInstance: %s", instance);
        return instance;
    }

    /**
     * coords[0] is the latitude and coords[1] the longitude, as the LatLng constructor takes them.
     * The box is built from the four points GeoUtils.destination gives for angles 0, π/2, π and
     * 3π/2 around that position.
     */
    public static LatLngBounds calculateBounds(final float[] coords)
    {
        final LatLngBounds.Builder b=new LatLngBounds.Builder();
        final LatLng pos=new LatLng(coords[0], coords[1]);
        Log2.root.verbose("calculateBounds for %s", pos);
        b.include(GeoUtils.destination(pos, 0));
        b.include(GeoUtils.destination(pos, Math.PI/2));
        b.include(GeoUtils.destination(pos, Math.PI));
        b.include(GeoUtils.destination(pos, 3*Math.PI/2));
        return b.build();
    }

    /**
     * Removes the stored device JSON, ETag, GA flag and token entries. The token count tells how
     * many numbered entries to remove. Example: a count of 2 removes "...token:0" and
     * "...token:1". The count key and the dirty flag are left for the caller to write.
     */
    public static void clearPreferences(final SharedPreferences prefs)
    {
        final int len=prefs.getInt("kwrn:pref:key:device:tokencount", 0);
        final SharedPreferences.Editor editor=prefs.edit()
            .remove("kwrn:pref:key:device")
            .remove("kwrn:pref:key:device:etag")
            .remove("kwrn:pref:key:device:ga:enabled");
        for(int i=0; i<len; i++)
            editor.remove("kwrn:pref:key:device:token:"+i);
        // commit writes synchronously, unlike the apply calls elsewhere, so the entries are gone
        // before deleteDevice continues.
        editor.commit();
    }

    /**
     * Reverses the token encoding of saveDevice. Each numbered entry holds "subscriptionId,token"
     * and is split at the comma. Example: "abc,xyz" under "...token:0" becomes the map entry abc →
     * xyz.
     */
    public static HashMap<String, String> readSubscriptionTokens(final SharedPreferences prefs)
    {
        final int len=prefs.getInt("kwrn:pref:key:device:tokencount", 0);
        final HashMap<String, String> tokens=new HashMap<>(len);
        for(int i=0; i<len; i++)
        {
            final String key="kwrn:pref:key:device:token:"+i;
            final String value=prefs.getString(key, null);
            Log2.root.debug("readSubscriptionTokens: read value "+value);
            final String[] token=value.split(",");
            tokens.put(token[0], token[1]);
        }
        return tokens;
    }

    /**
     * Writes the whole device as JSON, together with its ETag, GA flag and subscription tokens, in
     * one editor. Tokens are numbered 0..size-1 in map iteration order, and the count is stored so
     * readSubscriptionTokens and clearPreferences know how many entries exist.
     */
    public static void saveDevice(final SharedPreferences prefs, final Device dev)
    {
        final String etag=dev.getETag();
        final Boolean gaEnabled=dev.isGAEnabledIfPossible();
        final Map<String, String> tokens=dev.getSubscriptionTokens();
        final SharedPreferences.Editor editor=prefs.edit()
            .putString("kwrn:pref:key:device", dev.asJSON().toString())
            .putString("kwrn:pref:key:device:etag", etag)
            .putBoolean("kwrn:pref:key:device:ga:enabled", gaEnabled)
            .putInt("kwrn:pref:key:device:tokencount", tokens.size());
        int i=0;
        for(final Map.Entry<String, String> entry : tokens.entrySet())
        {
            editor.putString("kwrn:pref:key:device:token:"+i, entry.getKey()+","+entry.getValue());
            i++;
        }
        // apply writes asynchronously, and the in-memory copy stays in use meanwhile.
        editor.apply();
    }

    /**
     * Kept apart from saveDevice because many paths change only the flag. loadDevice restores it
     * into the dirty field.
     */
    public static void saveDirtyFlag(final SharedPreferences prefs, final boolean dirty)
    {
        prefs.edit()
            .putBoolean("kwrn:pref:key:device:dirty", dirty)
            .apply();
    }

    /*
        Stores the subscription locally and marks the device as dirty.
    */
    public synchronized void saveSubscriptionLocally(final Subscription s)
    {
        dirty=true;
        Log2.root.debug("storeSubscription( "+s+" )");
        Log2.root.verbose("storeSubscription: device %s", device);
        // Only device is persisted, so a detached s (from a parcel or a device copy) first replaces
        // the entry with its id. Bounds are recomputed only for a valid subscription.
        try
        {
            // A negative index means the subscription is not in the device. In that case only the
            // flags, status and bounds below are updated.
            final int index=device.findSubscription(s.getId());
            if(index>=0)
                device.asJSON().getJSONArray("subscriptions").put(index, s.asJSON());
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }
        // The dirty flag is persisted too, so a restart still knows the change has not reached the
        // server.
        saveDevice(prefs, device);
        saveDirtyFlag(prefs, dirty);
        clearServiceStatus(s.getId()); // data of active and invalid subscriptions can be removed from status
        if(s.isValid())
            bounds=computeBounds();
    }

    /**
     * Locked entry point. The subscription PUT/POST/DELETE fallbacks call this, so a sync happens
     * under the same lock as the request that failed.
     */
    public synchronized void syncDevice(final VoidCallback callback) throws IOException, JSONException, RestException
    {
        syncDeviceInternal(callback);
    }

    /**
     * The order is: restore or create the device, enforce the subscription limits, apply any
     * pending handle, then send the device with PUT, or POST it if that fails. RestException 412
     * signals that no upload was accepted.
     */
    public void syncDeviceInternal(final VoidCallback callback) throws IOException, JSONException, RestException
    {
        Log2.root.debug("syncDevice");

        // A device that has been synced and has no local changes is not checked against the server
        // again until something marks it dirty.
        if(!dirty && synced)
            return; // we assume, the device hasn't changed on the server

        final boolean deviceLoaded;
        synchronized(this)
        {
            // loadDevice only reads preferences while device is null, so this is cheap once a
            // device is in memory.
            deviceLoaded=loadDevice()!=null;
        }
        if(!deviceLoaded)
        {
            Log2.root.debug("loadDevice");
            boolean deviceExists=true;
            final HttpResponse response=
                ApiClient.getWithTopic(mContext, ServerConfig.getBaseUrl(mContext)+"device", null, 0);
            switch(response.statusCode)
            {
                case 200:
                    // A 200 means the server already has this device, so its copy and ETag replace
                    // the local state and the sync time is recorded.
                    device=new Device(new JSONObject(response.body));
                    device.setETag(ApiClient.getETag(response));
                    dirty=false;
                    synced=true;
                    saveDevice(prefs, device);
                    saveDirtyFlag(prefs, dirty);
                    prefs.edit()
                        .putLong("kwrn:pref:key:timestamp", System.currentTimeMillis())
                        .apply();
                    Log2.root.debug("device saved");
                    break;
                case 404:
                    Log2.root.debug("device not found");
                    deviceExists=false;
                    break;
                default:
                    throw new RestException(response.statusCode);
            }
            // A 404 means there is no device anywhere yet. The new device gets a GROUP_All
            // placeholder at 0,0 with a random id and no label, which is disabled. It has no ETag,
            // and createdLocally exempts it from the weekly re-sync below.
            if(!deviceExists)
            {
                // Set up a new local device with a single, inactive subscription
                final Device newDevice;
                try
                {
                    JSONObject dev=new JSONObject();
                    dev.put("subscriptions", new JSONArray());
                    newDevice=new Device(dev);
                    newDevice.addSubscriptionAsJson(subscriptionToJson(GROUP_All,
                        JwtUtil.generateRandomId(), null, null, null, false,
                        new float[] {0f, 0f}));
                    // disable Google analytics
                    newDevice.setGAEnabledIfPossible(false);
                }
                catch(JSONException e)
                {
                    throw new RuntimeException(e);
                }
                device=newDevice;
                saveDevice(prefs, device);
                dirty=false;
                createdLocally=true;
                synced=true;
                saveDirtyFlag(prefs, dirty);
            }
            // Runs for both the downloaded and the newly created device, so the bounds match
            // whatever device now is.
            bounds=computeBounds();
        }

        // Subscriptions are collected first and deleted afterwards, so deleting does not shift the
        // indices being read. Example: 3 GROUP_All entries put indices 1 and 2 on the list, and 9
        // area entries put indices 7 and 8 there.
        ArrayList<Subscription> toDelete=new ArrayList<>(5);
        /*
            ensure there is exactly one subscription in the first group and
            at most 7 in the area group.
        */
        int n=device.getSubscriptionCount(GROUP_All);
        if(n>1)
        {
            // delete all after the first
            for(int i=1; i<n; i++)
                toDelete.add(device.getSubscription(GROUP_All, i));
            dirty=true;
        }
        else if(n<1)
        {
            // A device without a GROUP_All entry gets the same disabled 0,0 placeholder as a new
            // one.
            device.addSubscriptionAsJson(subscriptionToJson(GROUP_All,
                JwtUtil.generateRandomId(), null, null, null, false, new float[] {0, 0}));
            dirty=true;
        }
        n=device.getSubscriptionCount(GROUP_Areas);
        if(n>7)
        {
            // delete all after the 7th
            for(int i=7; i<n; i++)
                toDelete.add(device.getSubscription(GROUP_Areas, i));
            dirty=true;
        }
        for(final Subscription s : toDelete)
            device.deleteSubscription(s.getId());
        // Only a change made just above needs saving here. The dirty flag itself is saved after
        // the age check.
        if(dirty)
            saveDevice(prefs, device);
        // a device not created locally is marked dirty once the last sync is more than a week old
        if(!createdLocally)
            dirty=dirty || System.currentTimeMillis()-lastSyncTime>604800000L;
        saveDirtyFlag(prefs, dirty);
        // A handle that arrived before any device existed is applied now. putHandle marks the
        // device dirty when the handle differs, which forces the upload below.
        if(pendingHandle!=null&&!pendingHandle.isEmpty())
        {
            putHandle(pendingHandle);
            pendingHandle=null;
        }
        // A device that is not dirty counts as already online. A freshly created local device
        // therefore is not posted here unless a pending handle or the limits above made it dirty.
        boolean onlineSynced=!dirty;
        // checkDeviceUpdatable may itself set dirty, on a 200 or a 404, so onlineSynced is
        // rechecked against dirty after it.
        synced=synced || checkDeviceUpdatable();
        onlineSynced=onlineSynced || (!dirty&&synced);
        if(!onlineSynced)
        {
            // PUT needs a known server version. putDevice returns false and clears the ETag on 400
            // or 412, and then the POST below is tried.
            if(synced&&device.getETag()!=null)
                onlineSynced=putDevice();
            if(!onlineSynced)
            {
                Log2.root.debug("postDevice");
                HttpResponse response=ApiClient.doRequest2(mContext, 5 /* POST */,
                    ServerConfig.getBaseUrl(mContext)+"device", device.asJSON().toString(), null, 0, null);
                switch(response.statusCode)
                {
                    case 201:
                        device.setETag(ApiClient.getETag(response));
                        dirty=false;
                        synced=true;
                        saveDevice(prefs, device);
                        saveDirtyFlag(prefs, dirty);
                        prefs.edit()
                            .putLong("kwrn:pref:key:timestamp", System.currentTimeMillis())
                            .apply();
                        Log2.root.debug("device saved");
                        onlineSynced=true;
                        break;
                    case 400:
                        Log2.root.debug("bad request");
                        break;
                    // A 409 means the server already holds a device, so the same JSON is sent
                    // again as a PUT.
                    case 409:
                        Log2.root.debug("profile does exist already");
                        onlineSynced=putDevice();
                        break;
                    default:
                        throw new RestException(response.statusCode);
                }
                // Reached after a 400, or after a 409 whose PUT also failed. The exception with
                // code 412 tells the caller the device is still not on the server.
                if(!onlineSynced)
                    throw new RestException(412);
            }
        }
    }
    /**
     * Sends the whole device with its ETag. It returns true on 204, after the new ETag, the
     * cleared dirty flag and the sync time have been stored. On 400 or 412 it drops the ETag and
     * marks the device dirty and unsynced, so the next sync posts it again. Other codes throw.
     */
    public boolean putDevice() throws IOException, JSONException, RestException
    {
        Log2.root.debug("putDeviceInternal");
        boolean putSuccess=false;
        HttpResponse response=ApiClient.doRequest2(mContext, 6 /* PUT */,
            ServerConfig.getBaseUrl(mContext)+"device", device.asJSON().toString(), device.getETag(), 0, null);
        Log2.root.debug("putDeviceInternal done: %d", response.statusCode);
        switch(response.statusCode)
        {
            case 204:
                device.setETag(ApiClient.getETag(response));
                dirty=false;
                synced=true;
                saveDevice(prefs, device);
                saveDirtyFlag(prefs, dirty);
                prefs.edit()
                    .putLong("kwrn:pref:key:timestamp", System.currentTimeMillis())
                    .apply();
                Log2.root.debug("device saved");
                putSuccess=true;
                break;
            case 400:
                Log2.root.debug("bad request");
                synced=false;
                dirty=true;
                device.setETag(null);
                saveDevice(prefs, device);
                saveDirtyFlag(prefs, dirty);
                break;
            case 412:
                Log2.root.debug("checksum didn't match");
                synced=false;
                dirty=true;
                device.setETag(null);
                saveDevice(prefs, device);
                saveDirtyFlag(prefs, dirty);
                break;
            default:
                Log2.root.debug("putDeviceInternal: statusCode "+response.statusCode);
                throw new RestException(response.statusCode);
        }
        return putSuccess;
    }

    /**
     * Needs a device that the server has confirmed, which the presence of an ETag shows here.
     */
    public synchronized void sendTestAlert(final String subscriptionId)
        throws IOException, JSONException, RestException, ProfileException
    {
        if(device.getETag()==null)
        {
            Log2.root.warn("we should always have a synced device when triggering a test alert");
            throw new ProfileException("profile not synced");
        }
        requestTestAlert(subscriptionId);
    }

    /**
     * Also needs a push handle on the device, since the server is asked to deliver a test message
     * for this subscription. Only a 204 counts as success. 412 and 429 are logged apart from other
     * codes, and all of them throw.
     */
    public void requestTestAlert(final CharSequence subscriptionId)
        throws IOException, RestException, ProfileException
    {
        if(device.getHandle()==null||device.getHandle().isEmpty())
            throw new ProfileException("no push handle");
        final HttpResponse response=ApiClient.doRequest2(mContext, 5 /* POST */,
            ServerConfig.getBaseUrl(mContext)+"device/testalert/"+subscriptionId, null, device.getETag(), 0, null);
        switch(response.statusCode)
        {
            case 204:
                break;
            case 412:
                Log2.root.debug("412: wrong etag");
                throw new RestException(response.statusCode);
            case 429:
                Log2.root.debug("429: too many requests");
                throw new RestException(response.statusCode);
            default:
                throw new RestException(response.statusCode);
        }
    }

    /**
     * Group numbers and type numbers share the values 0 and 1. addAreaSubscription counts a type
     * with getSubscriptionCount, and the placeholder is written with GROUP_All as its type, so
     * TYPE_Taunus must equal GROUP_All and TYPE_Area must equal GROUP_Areas.
     */
    private final static int GROUP_All=0, GROUP_Areas=1;
    private final static int TYPE_Taunus=0, TYPE_Area=1, TYPE_Provider=2;

    /**
     * Takes only provider subscriptions. A handle given here is stored as the subscription's
     * token.
     */
    public synchronized Subscription addSubscription(final int type,
        final String label, final CharSequence topic_id,
        final CharSequence provider_id, final CharSequence handle, final boolean active)
        throws IOException, JSONException, RestException
    {
        if(type!=TYPE_Provider)
            throw new RuntimeException("wrong subscription type");
        // device interaction is in createSubscription
        return createSubscription(type, label, topic_id, provider_id, handle, active, null);
    }

    public synchronized Subscription addAreaSubscription(final int type, final String label, final float[] coords, final boolean active)
        throws IOException, JSONException, RestException
    {
        // The limits match those syncDeviceInternal enforces: one Taunus entry (group 0) and at
        // most seven area entries (group 1).
        if(type!=TYPE_Taunus&&type!=TYPE_Area)
            throw new RuntimeException("wrong subscription type");

        int count=device.getSubscriptionCount(type);
        switch(type)
        {
            case TYPE_Taunus:
                if(count>0)
                    throw new RuntimeException("max subscriptions reached");
                break;
            case TYPE_Area:
                if(count>=7)
                    throw new RuntimeException("max subscriptions reached");
                break;
        }
        // device interaction is in createSubscription
        return createSubscription(type, label, null, null, null, active, coords);
    }
    /**
     * Adds the subscription locally, saves it, recomputes the bounds, and then uploads. Example:
     * with an ETag and no earlier pending change, only this subscription is POSTed; otherwise the
     * whole device is synced.
     */
    public Subscription createSubscription(final int type,
        final CharSequence label, final CharSequence topic_id,
        final CharSequence provider_id, final CharSequence handle,
        final boolean active, final float[] coords) throws IOException, JSONException, RestException
    {
        // The earlier dirty state has to be read before it is overwritten, because the branch
        // below depends on it.
        final boolean pending=dirty;
        dirty=true;
        final String id=JwtUtil.generateRandomId();
        final JSONObject s=subscriptionToJson(type, id, label, topic_id, provider_id, active, coords);
        device.addSubscriptionAsJson(s);
        if(handle!=null)
            device.putSubscriptionToken(id.toString(), handle.toString());
        saveDevice(prefs, device);
        saveDirtyFlag(prefs, dirty);
        bounds=computeBounds();
        // Without an ETag the server copy isn't known, so the whole device is synced instead of
        // posting the single subscription.
        // So it is while earlier changes are pending: a single post would leave them unsent and
        // clear the dirty flag.
        if(device.getETag()!=null&&!pending)
        {
            postSubscription(id, s.toString(), null);
        }
        else
        {
            synchronized(this)
            {
                syncDeviceInternal(null);
            }
        }
        return new Subscription(s);
    }
    /**
     * Example: one valid GROUP_All entry and two areas give an array of three boxes in that order.
     * An invalid GROUP_All entry with no areas gives an empty array, never null.
     */
    public LatLngBounds[] computeBounds()
    {
        final ArrayList<Subscription> subscriptions=new ArrayList<>();
        // GROUP_All entries are included only when valid (not the 0,0 placeholder); areas always are.
        // The array follows that order and is empty when there is nothing to include.
        int len=device.getSubscriptionCount(GROUP_All);
        for(int i=0; i<len; i++)
            if(device.getSubscription(GROUP_All, i).isValid())
                subscriptions.add(device.getSubscription(GROUP_All, i));
        len=device.getSubscriptionCount(GROUP_Areas);
        for(int i=0; i<len; i++)
            subscriptions.add(device.getSubscription(GROUP_Areas, i));
        final LatLngBounds[] bounds=new LatLngBounds[subscriptions.size()];
        for(int i=0; i<subscriptions.size(); i++)
            bounds[i]=calculateBounds(subscriptions.get(i).getCoordinates());
        return bounds;
    }

    /**
     * Marks the device dirty before trying, so a 404 or a thrown error leaves it dirty. Only a 204
     * drops the in-memory device, clears the stored keys and resets the flags. Without a stored
     * device it returns at once.
     */
    public synchronized void deleteDevice() throws IOException, RestException
    {
        Log2.root.debug("deleteDevice");
        dirty=true;
        device=loadDevice();
        if(device==null)
            return;
        final HttpResponse response=ApiClient.doRequest2(mContext, 1 /* DELETE */,
            ServerConfig.getBaseUrl(mContext)+"device", null, device.getETag(), 0, null);
        switch(response.statusCode)
        {
            case 204:
                device=null;
                dirty=false;
                synced=false;
                clearPreferences(prefs);
                saveDirtyFlag(prefs, dirty);
                Log2.root.debug("device cleared");
                break;
            case 404:
                Log2.root.debug("device not found");
                break;
            default:
                throw new RestException(response.statusCode);
        }
    }

    /**
     * Returns null when there is no device or no subscription has this topic. JSON errors are
     * rethrown unchecked.
     */
    public synchronized Subscription getTopicSubscription(final String topicId)
    {
        try
        {
            if(device!=null)
            {
                final int index=device.findTopicSubscription(topicId);
                if(index>=0)
                    return device.getSubscription(index);
            }
            return null;
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Never null: it starts as an empty array and is only replaced by computeBounds results.
     */
    public synchronized LatLngBounds[] getBounds()
    {
        return bounds;
    }

    /**
     * Rebuilds the device from preferences only while device is null. The JSON, ETag, GA flag,
     * dirty flag, sync time and tokens are restored together. If nothing is stored, or the JSON
     * fails to parse, device stays null and null is returned.
     */
    public synchronized Device loadDevice()
    {
        try
        {
            if(device==null)
            {
                final String json=prefs.getString("kwrn:pref:key:device", null);
                JSONObject meta=null;
                if(json!=null)
                    meta=new JSONObject(json);
                Log2.root.debug("getDevice: json %s", meta);
                if(meta!=null)
                {
                    final String etag=prefs.getString("kwrn:pref:key:device:etag", null);
                    final boolean gaEnabled=prefs.getBoolean("kwrn:pref:key:device:ga:enabled", false);
                    dirty=prefs.getBoolean("kwrn:pref:key:device:dirty", false);
                    device=new Device(meta);
                    lastSyncTime=prefs.getLong("kwrn:pref:key:timestamp", 0);
                    device.setSubscriptionTokens(readSubscriptionTokens(prefs));
                    device.setETag(etag);
                    device.setGAEnabledIfPossible(gaEnabled);
                    bounds=computeBounds();
                    // putHandle calls loadDevice again, but device is already set by then, so that
                    // inner call returns at once.
                    if(pendingHandle!=null&&!pendingHandle.isEmpty())
                    {
                        putHandle(pendingHandle);
                        pendingHandle=null;
                    }
                }
            }
        }
        catch(JSONException e)
        {
            /* NOP */
        }
        Log2.root.debug("getDevice: %s", device);
        return device;
    }

    // checks the stored device against the server's version
    public synchronized boolean checkDeviceUpdatable() throws IOException, RestException
    {
        Log2.root.debug("isUpdatableDevice");
        // Without a stored device there is nothing to compare, and false lets syncDeviceInternal
        // go on to POST.
        if(loadDevice()==null)
            return false;

        HttpResponse response=ApiClient.doRequest2(mContext, 3 /* HEAD */,
            ServerConfig.getBaseUrl(mContext)+"device", null, device.getETag(), 0, null);
        switch(response.statusCode)
        {
            // The device exists on the server. Its ETag is taken and the device is marked dirty,
            // so the caller's next step sends the local device with PUT.
            case 200:
                device.setETag(ApiClient.getETag(response));
                saveDevice(prefs, device);
                saveDirtyFlag(prefs, true);
                dirty=true;
                return true;
            // The stored ETag is still current. The dirty flag is left as it was.
            case 304:
                return true;
            // The server has no device. It is marked dirty and false is returned, so the caller
            // will POST.
            case 404:
                saveDirtyFlag(prefs, true);
                dirty=true;
                return false;
            default:
                throw new RestException(response.statusCode);
        }
    }

    /**
     * Creates one subscription on the server with the device ETag. A 201 stores the new ETag and
     * clears dirty. A 409 falls back to PUT on the same id, a 412 forces a full device sync, and
     * other codes throw.
     */
    public void postSubscription(final String id, final String json, final VoidCallback callback) throws IOException, RestException
    {
        try
        {
            HttpResponse response=ApiClient.doRequest2(mContext, 5 /* POST */,
                ServerConfig.getBaseUrl(mContext)+"device/subscriptions", json, device.getETag(), 0, null);
            switch(response.statusCode)
            {
                case 201:
                    device.setETag(ApiClient.getETag(response));
                    dirty=false;
                    synced=true;
                    saveDevice(prefs, device);
                    saveDirtyFlag(prefs, dirty);
                    break;
                case 409:
                    Log2.root.debug("409: subscription does already exist");
                    putSubscription(id, json, callback);
                    break;
                case 412:
                    Log2.root.debug("412: wrong etag");
                    synced=false;
                    syncDevice(callback);
                    break;
                default:
                    throw new RestException(response.statusCode);
            }
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Objects.equals also covers a null current handle, so the first handle always counts as a
     * change.
     */
    public synchronized void putHandle(final String handle)
    {
        device=loadDevice();
        if(device!=null)
        {
            if(!Objects.equals(device.getHandle(), handle))
            {

                Log2.root.debug("putHandle: putting new handle %s", handle);
                device.setHandle(handle);
                dirty=true;
                saveDevice(prefs, device);
                saveDirtyFlag(prefs, dirty);
            }
            else
                Log2.root.debug("putHandle: handle already exists");
        }
        else
        {
            // The handle is held only in memory. loadDevice or syncDeviceInternal applies it once
            // a device exists.
            Log2.root.debug("putHandle: no device yet, saving handle %s", handle);
            // device not yet created -- store handle and let creation routine take care
            pendingHandle=handle;
        }
    }

    public synchronized void storeSubscription(final Subscription s) throws IOException, JSONException, RestException
    {
        storeAndPutSubscription(s, null);
    }
    /**
     * Saves locally first in every case. A valid subscription is then PUT on its own if an ETag
     * exists; otherwise the whole device is synced.
     */
    public synchronized void storeAndPutSubscription(final Subscription s, final VoidCallback callback) throws IOException, JSONException, RestException
    {
        saveSubscriptionLocally(s);
        if(!s.isValid())
        {
            // invalid subscriptions are only stored locally
        }
        else if(device.getETag()!=null)
        {
            putSubscription(s.getId(), s.toString(), callback);
        }
        else
        {
            syncDevice(callback);
        }
    }

    /**
     * Replaces one subscription by id. A 204 stores the new ETag and clears dirty. A 404 falls
     * back to POST, a 412 forces a full device sync, and other codes throw.
     */
    public void putSubscription(final String id, final String json, final VoidCallback callback) throws IOException, RestException
    {
        try
        {
            final HttpResponse response=ApiClient.doRequest2(mContext, 6 /* PUT */,
                ServerConfig.getBaseUrl(mContext)+"device/subscriptions/"+id, json, device.getETag(), 0, null);
            switch(response.statusCode)
            {
                case 204:
                    Log2.root.debug("204: subscription put");
                    device.setETag(ApiClient.getETag(response));
                    dirty=false;
                    synced=true;
                    saveDevice(prefs, device);
                    saveDirtyFlag(prefs, dirty);
                    break;
                case 404:
                    Log2.root.debug("404: subscription does not exist");
                    postSubscription(id, json, callback);
                    break;
                case 412:
                    Log2.root.debug("412: wrong etag");
                    synced=false;
                    syncDevice(callback);
                    break;
                default:
                    final RestException e=new RestException(response.statusCode);
                    Log2.root.debug(response.statusCode+": subscription error");
                    throw e;
            }
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    /*
        removeSubscription removes a subscription locally and then deletes it
        on the server.
    */
    public void removeSubscription(final String id) throws IOException, RestException
    {
        synchronized(this)
        {
            if(device.getSubscription(id)!=null)
            {
                // Setting dirty here matters for the 404 and 412 paths of
                // deleteSubscriptionOnServer. Their syncDevice calls would otherwise return early
                // while synced is true.
                dirty=true;
                device.deleteSubscription(id);
                saveDevice(prefs, device);
                saveDirtyFlag(prefs, true);
                clearServiceStatus(id);
                bounds=computeBounds();
                deleteSubscriptionOnServer(id);
            }
        }
    }
    /**
     * On 204 the new ETag is stored and the subscription's token is dropped. The 400, 404 and 412
     * responses each fall back to a full device sync, and 400 and 412 first drop the ETag or the
     * synced state so the device gets uploaded again.
     */
    public void deleteSubscriptionOnServer(final String id) throws IOException, RestException
    {
        try
        {
            final HttpResponse response=ApiClient.doRequest2(mContext, 1 /* DELETE */,
                ServerConfig.getBaseUrl(mContext)+"device/subscriptions/"+id, null, device.getETag(), 0, null);
            switch(response.statusCode)
            {
                case 204:
                    device.setETag(ApiClient.getETag(response));
                    dirty=false;
                    synced=true;
                    device.removeSubscriptionToken(id);
                    saveDevice(prefs, device);
                    saveDirtyFlag(prefs, dirty);
                    break;
                case 400:
                    Log2.root.debug("400: bad request; e.g., device does not exist");
                    device.setETag(null);
                    // resync the device
                    syncDevice(null);
                    break;
                case 404:
                    Log2.root.debug("404: subscription does not exist");
                    // already deleted locally; resync with the server
                    syncDevice(null);
                    break;
                case 412:
                    Log2.root.debug("412: wrong etag");
                    synced=false;
                    syncDevice(null);
                    break;
                default:
                    throw new RestException(response.statusCode);
            }
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Reads from a preferences file separate from the device data, under the keys "dwd:<id>" and
     * "kwrn:<id>". Example: id "s1" reads "dwd:s1" and "kwrn:s1". Only values that are present go
     * into the map, so the map is empty when neither key exists.
     */
    public HashMap<String, String> getServiceStatus(final String id)
    {
        Log2.root.debug("readServiceStatus( "+id+" )");
        final HashMap<String, String> status=new HashMap<>(2);
        final SharedPreferences prefs=mContext.getSharedPreferences("kwrn:pref:id:servicestate", 0);

        String serviceStatus=prefs.getString("dwd:"+id, null);
        Log2.root.debug("readServiceStatus: shorthand dwd:"+id+": "+serviceStatus);
        if(serviceStatus!=null)
            status.put("dwd", serviceStatus);

        serviceStatus=prefs.getString("kwrn:"+id, null);
        Log2.root.debug("readServiceStatus: shorthand kwrn:"+id+": "+serviceStatus);
        if(serviceStatus!=null)
            status.put("kwrn", serviceStatus);

        Log2.root.debug("readServiceStatus: returning "+status);

        return status;
    }

    public void clearServiceStatus(final String id)
    {
        // remove any service data `service:<subscriptionId>`
        Log2.root.debug("removeServiceStatus( "+id+" )");

        // The same two prefixes that getServiceStatus reads, so both stored values for the id are
        // removed.
        final ArrayList<String> serviceList=new ArrayList<>(Arrays.asList("dwd", "kwrn"));
        final SharedPreferences.Editor editor=mContext.getSharedPreferences("kwrn:pref:id:servicestate", 0)
            .edit();
        for(final String service : serviceList)
        {
            Log2.root.debug("removeServiceStatus: "+service+":"+id);
            editor.remove(service+":"+id);
        }
        editor.apply();
    }

    /**
     * Builds the subscription JSON that the device stores and the server receives. An org.json put
     * with a null value removes the key, so a null label leaves "label" out.
     */
    public static JSONObject subscriptionToJson(final int type,
        final String id, final CharSequence label, final CharSequence topic_id,
        final CharSequence provider_id, final boolean active, final float[] coords)
    {
        try
        {
            final JSONObject s=new JSONObject();
            if(coords!=null)
            {
                final JSONArray myPosition=new JSONArray();
                // GeoJSON points are written longitude first. Example: coords {52.5f, 13.4f}
                // become "coordinates": [13.4, 52.5].
                myPosition.put(0, coords[1]);
                myPosition.put(1, coords[0]);
                final JSONObject geometry=new JSONObject();
                geometry.put("type", "Point");
                geometry.put("coordinates", myPosition);
                s.put("geometry", geometry);
            }
            s.put("id", id);
            s.put("type", type);
            s.put("label", label);
            // The topic and provider ids are written only as a pair. If either is null, both are
            // left out.
            if(topic_id!=null&&provider_id!=null)
            {
                s.put("topic_id", topic_id);
                s.put("provider_id", provider_id);
            }
            s.put("enabled", active);
            return s;
        }
        catch(JSONException e)
        {
            throw new RuntimeException(e);
        }
    }

    public final Context mContext;
    public final SharedPreferences prefs;
    public Device device;
    /**
     * dirty means local changes are not yet confirmed by the server. synced means the local ETag
     * is believed to match the server. createdLocally exempts a device created on this phone from
     * the weekly re-sync.
     */
    public boolean dirty, synced=false, createdLocally=false;
    public long lastSyncTime=0;
    public LatLngBounds[] bounds=new LatLngBounds[0];
    /**
     * Set once by getInstance and kept for the lifetime of the process.
     */
    public static ProfileManager instance;
    /**
     * Holds a push handle until a device exists to store it. It is cleared when applied.
     */
    public String pendingHandle;
}
