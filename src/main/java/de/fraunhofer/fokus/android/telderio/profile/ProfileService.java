/*
 * An IntentService that runs profile operations through a ProfileManager on its worker thread, one
 * intent at a time, picking the operation by the intent's action string. Each handled action calls
 * the manager and sends a local broadcast whose action is the request action with _SUCCESS or
 * _FAILURE appended, adding the error and identifying extras on failure. The static helpers use
 * AlarmManager to start this service later with a sync or put-subscription action.
 * retrySyncOnError decides after a failed sync whether to schedule another attempt five minutes
 * later or to rethrow.
 */
package de.fraunhofer.fokus.android.telderio.profile;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import app.log.Log2;

import app.support.DeviceInfo;

import profile.ProfileManager;

import de.fraunhofer.fokus.android.util.net.RestException;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;

@Deprecated
public final class ProfileService extends IntentService {
    /**
     * Base value that FLAG_IMMUTABLE is OR'd into on API 23 and later.
     */
    public static final int NO_FLAGS = 0;

    /**
     * IOException: retry only when a network is available. RestException 4xx: rethrow. 5xx: retry,
     * so a 503 schedules a sync 300000 ms later. Status codes below 400 and other exception types
     * return without scheduling anything.
     */
    public static void retrySyncOnError(final Context context, final Exception e) throws Exception{
        final int tries = 1;
        Log2.root.debug("syncDevicePending for " + e + " tries=" + tries);
        if (e instanceof IOException) {
            if (DeviceInfo.isNetworkAvailable(context)) {
                // 1000 * 5 * 60 = 300000 ms, five minutes.
                final long delay = 1000 * 5 * 60;
                Log2.root.debug("server error: " + e + "; scheduling sync for " + delay + " ms");
                scheduleDeviceSync(context, delay);
            }
        } 
        // Server errors (5xx) schedule a new sync, client errors (4xx) are rethrown
        else if (e instanceof RestException) {
            final int errorCode = ((RestException) e).statusCode;
            if (errorCode >= 400
                    && errorCode < 500) {
                // client errors are not retried
                throw e;
                
            } else if (errorCode >= 500) { 
                final long delay = 1000 * 5 * 60;
                Log2.root.debug("server error: " + e + "scheduling sync for " + delay + " ms");
                scheduleDeviceSync(context, delay);
            }
        }
    }
    
    /**
     * Uses RTC, so the delay counts from the current wall-clock time in milliseconds;
     * onHandleIntent runs the sync when the alarm fires.
     */
    public static void scheduleDeviceSync(final Context context, final long delay) {        
        final Intent intent = new Intent(context, ProfileService.class);
        intent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_SYNCDEVICE");
        // FLAG_IMMUTABLE exists only from API 23 (M), so older versions add nothing.
        final int flags = NO_FLAGS | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        final PendingIntent pendingIntent = PendingIntent.getService(context, 1, intent,
                PendingIntent.FLAG_ONE_SHOT | flags);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(
        		AlarmManager.RTC, 
        		System.currentTimeMillis() + delay, 
        		pendingIntent);
    }

    /**
     * The subscription goes into the intent as a parcelable extra; when the alarm fires,
     * onHandleIntent stores it through the manager.
     */
    public static void scheduleSubscriptionPut(final Context context, final Subscription subscription, final long delay) {
        final Intent intent = new Intent(context, ProfileService.class);
        intent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION");
        intent.putExtra("subscription", subscription);
        // The id in the data gives each subscription its own alarm; a later put of the same one
        // replaces its extras.
        intent.setData(Uri.fromParts("subscription", subscription.getId(), null));
        final int flags = NO_FLAGS | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 2 keeps these alarms apart from the sync alarm's request code 1.
        final PendingIntent pendingIntent = PendingIntent.getService(context, 2, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | flags);
        ((AlarmManager)context.getSystemService(Context.ALARM_SERVICE)).set(
        		AlarmManager.RTC, 
        		System.currentTimeMillis() + delay, 
        		pendingIntent);
    }

    /**
     * Set in onCreate, which runs before any intent is handled.
     */
    public ProfileManager profileManager;
    
    public long startTime;
    
    public ProfileService() {
        // The name given to IntentService's worker thread.
        super("kwrn:profile-service");       
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        // Start time used by onDestroy to log how long the service was active.
        startTime = System.currentTimeMillis();
        profileManager = ProfileManager.getInstance(this);
    }

    @Override  
    public final void onDestroy() {
        super.onDestroy();
        Log2.root.debug("active for " + (System.currentTimeMillis() - startTime) + " ms");
    }
    
    @Override
    public final void onHandleIntent(final Intent intent) {
        Log2.root.debug("onHandleIntent " + intent);
        if (intent == null)            
            return;
        
        final String action = intent.getAction();
        // The add, put, delete and test branches read from these extras, so those actions need
        // extras.
        final Bundle extras = intent.getExtras();
        if ("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_SYNCDEVICE".equals(action)) { 
        	Log2.root.debug("syncDevice ");
        	final Intent resultIntent = new Intent();
        	try {            
            // Holds the manager's monitor during the sync, so it does not overlap other code that
            // locks the same instance.
            synchronized(profileManager) {
              this.profileManager.syncDeviceInternal(null);
            }
            resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_SYNCDEVICE_SUCCESS");
            // Still inside the try, so a failure to load the device also produces a failure
            // broadcast.
            resultIntent.putExtra("device", this.profileManager.loadDevice());
        	} catch(final Exception e) {
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_SYNCDEVICE_FAILURE");
        		resultIntent.putExtra("error", e);
        		// For network errors and 5xx responses this schedules another sync; the failure
        		// broadcast is sent either way.
        		try {
					retrySyncOnError(this, e);
				} catch (final Exception e2) {
					Log2.root.errorWithException(e2, "syncDevice");
					// report the exception rethrown by the retry check instead
	        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_SYNCDEVICE_FAILURE");
	                resultIntent.putExtra("error", e2);
				}        			       		
			} 
        	// Sent after the try, so each sync intent ends in exactly one success or failure
        	// broadcast.
        	LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
        else if ("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_ADDSUBSCRIPTION".equals(action)) {
        	final int type = extras.getInt("type");
        	final String label = extras.getString("label");
        	final String topic = extras.getString("topic");
        	final String providerid = extras.getString("providerid");
        	final String token = extras.getString("token");
        	final float [] coords = extras.getFloatArray("coords");
        	// "enabled" defaults to true when the sender leaves it out.
        	final boolean enabled = extras.getBoolean("enabled", true);
        	// Present coordinates select an area subscription and leave topic, provider and token
        	// unused; otherwise those three build the subscription.
        	if (coords != null) {
        		Log2.root.debug("addSubscription " + type + ", " + label + ", " + coords);
        		final Intent resultIntent = new Intent();
        		try {
        			final Subscription subscription = this.profileManager.addAreaSubscription(type, label, coords, enabled);
        			resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_ADDSUBSCRIPTION_SUCCESS");
        			resultIntent.putExtra("subscription", subscription);
        		}
        		catch (final Exception e) {
        			Log2.root.errorWithException(e, "addSubscription");
        			resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_ADDSUBSCRIPTION_FAILURE");
        			resultIntent.putExtra("error", e);
        			// No subscription exists on failure, so the label tells receivers which add
        			// failed.
        			resultIntent.putExtra("label", label);
        		}
        		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        	}
        	else {
        		Log2.root.debug("addSubscription " + type + ", " + label + ", " + topic + ", " + providerid);
        		final Intent resultIntent = new Intent();
        		try {
        			final Subscription subscription = this.profileManager.addSubscription(type, label, topic, providerid, token, enabled);
        			resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_ADDSUBSCRIPTION_SUCCESS");
        			resultIntent.putExtra("subscription", subscription);
        		}
        		catch (final Exception e) {
        			Log2.root.errorWithException(e, "addSubscription");
        			resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_ADDSUBSCRIPTION_FAILURE");
        			resultIntent.putExtra("error", e);
        			resultIntent.putExtra("label", label);
        		}
        		LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        	}
        }
        else if ("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION".equals(action)) {
        	// The same subscription is echoed on both success and failure so receivers can match
        	// the result to the request.
        	final Subscription subscription = (Subscription) extras.getParcelable("subscription");
        	Log2.root.debug("putSubscription %s", subscription);
        	final Intent resultIntent = new Intent();
        	try {
        		this.profileManager.storeSubscription(subscription);
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION_SUCCESS");
        		resultIntent.putExtra("subscription", subscription);
        	}
        	catch (final Exception e) {
        		Log2.root.errorWithException(e, "putSubscription");
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION_FAILURE");
        		resultIntent.putExtra("error", e);
        		resultIntent.putExtra("subscription", subscription);
        	}
        	LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);

        }
        else if ("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETESUBSCRIPTION".equals(action)) {
        	final String subscriptionid = extras.getString("id");
        	Log2.root.debug("removeSubscription %s", subscriptionid);
        	final Intent resultIntent = new Intent();
        	try {
        		this.profileManager.removeSubscription(subscriptionid);
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETESUBSCRIPTION_SUCCESS");
        	}
        	catch (final Exception e) {
        		Log2.root.errorWithException(e, "deleteSubscription");
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETESUBSCRIPTION_FAILURE");
        		resultIntent.putExtra("error", e);
        		resultIntent.putExtra("id", subscriptionid);
        	}
        	LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
        else if ("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETETOPICSUBSCRIPTION".equals(action)) {
        	final String topic = extras.getString("topic");
        	Log2.root.debug("deleteTopicSubscription " + topic);
        	final Intent resultIntent = new Intent();
        	try {
        		// Looks up the subscription for the topic, then deletes it by its id.
        		final Subscription subscription = profileManager.getTopicSubscription(topic);
        		if (subscription != null) {
        			this.profileManager.removeSubscription(subscription.getId());
        			resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETESUBSCRIPTION_SUCCESS");
        		}
        		// as for an unknown id, a topic without a subscription has nothing left to remove
        		else
        			resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETESUBSCRIPTION_SUCCESS");
        	}
        	catch (final Exception e) {
        		Log2.root.errorWithException(e, "deleteSubscription");
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETESUBSCRIPTION_FAILURE");
        		resultIntent.putExtra("error", e);
        		resultIntent.putExtra("topic", topic);
        	}
        	LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
        else if ("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_TESTSUBSCRIPTION".equals(action)) {
        	final String subscriptionId = extras.getString("id");
        	Log2.root.debug("testSubscription " + subscriptionId);
        	final Intent resultIntent = new Intent();
        	try {
        		// Asks the manager to send a test alert for the subscription id; on failure the id
        		// is echoed so receivers know which test failed.
        		this.profileManager.sendTestAlert(subscriptionId);
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_TESTSUBSCRIPTION_SUCCESS");
        	}
        	catch (final Exception e) {
        		Log2.root.errorWithException(e, "testSubscription");
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_TESTSUBSCRIPTION_FAILURE");
        		resultIntent.putExtra("error", e);
        		resultIntent.putExtra("id", subscriptionId);
        	}
        	LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
        else if ("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETEDEVICE".equals(action)) {
        	Log2.root.debug("deleteDevice");
        	final Intent resultIntent = new Intent();
        	try {
        		// On failure only the error is added, since there is no identifier to echo.
        		this.profileManager.deleteDevice();
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETEDEVICE_SUCCESS");
        	}
        	catch (final Exception e) {
        		Log2.root.errorWithException(e, "deleteDevice");
        		resultIntent.setAction("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_DELETEDEVICE_FAILURE");
        		resultIntent.putExtra("error", e);
        	}
        	LocalBroadcastManager.getInstance(this).sendBroadcast(resultIntent);
        }
    }
}
