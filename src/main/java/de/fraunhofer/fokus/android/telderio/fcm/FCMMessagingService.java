package de.fraunhofer.fokus.android.telderio.fcm;

import app.log.Log2;

import app.fetch.Loader;
import app.fetch.OperationManager;

import com.google.firebase.messaging.FirebaseMessagingService;

import profile.ProfileManager;

import de.fraunhofer.fokus.android.telderio.gcm.GCMPayload;

import java.util.Map;

import app.alert.NotificationHelper;

import com.google.firebase.messaging.RemoteMessage;

/**
 * Turns push message data into a GCMPayload and shows it as a notification. A new push handle is
 * stored and a new loader is submitted.
 */
public class FCMMessagingService extends FirebaseMessagingService
{
    @Override
    public void onCreate()
    {
        super.onCreate();
    }

    /**
     * Stores the new push handle and submits a new loader.
     */
    @Override
    public void onNewToken(String handle)
    {
        // The handle is stored before the loader is created and submitted, so the profile already
        // holds it when the loader is queued.
        ProfileManager.getInstance(this).putHandle(handle);

        OperationManager operationManager = OperationManager.getShared();
        Loader loader;
        // The Loader is built while holding the Loader class lock, so its construction is
        // serialized with any other code that synchronizes on Loader.class.
        synchronized (Loader.class)
        {
            loader = new Loader(this);
        }
        operationManager.submit(loader);
    }

    /**
     * Handles an incoming push message and shows a notification for its payload.
     */
    @Override
    public void onMessageReceived(RemoteMessage msg)
    {
        Map<String, String> data = msg.getData();
        // Messages without data entries are dropped without logging.
        if (!data.isEmpty())
        {
            Log2.root.debug("onMessageReceived: data %s", msg.getData());

            // Any parse or display failure is logged and swallowed, so that message shows no
            // notification.
            try
            {
                GCMPayload gcmPayload = parsePayload(msg);

                NotificationHelper.showNotification(this, gcmPayload);
            }
            catch (Exception e)
            {
                Log2.root.warnWithException(e, "could not process remote message");
            }
        }
    }

    /**
     * Builds a GCMPayload from the message data, either from the "GCMPayload" entry or
     * from the separate "gcm" (or "hcm") and "kwrn" entries.
     */
    public static GCMPayload parsePayload(RemoteMessage msg) throws Exception
    {
        Map<String, String> data = msg.getData();

        String rawPayload = data.get("GCMPayload");

        if (rawPayload == null)
        {
            String kwrn = data.get("kwrn");
            String gcm = data.get("gcm");

            if (gcm == null)
            {
                // fall back to the "hcm" entry
                gcm = data.get("hcm");
            }

            // The values are spliced in verbatim, so each must already be JSON text. For example,
            // gcm {"alert":"x"} and kwrn {"sub":"y"} give
            // {"gcm":{"alert":"x"},"kwrn":{"sub":"y"}}.
            rawPayload = "{" +
                    "\"gcm\":" + gcm +
                    ",\"kwrn\":" + kwrn +
                    "}";
        }

        return GCMPayload.parse(rawPayload);
    }
}
