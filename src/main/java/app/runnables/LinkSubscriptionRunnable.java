/*
 * A Runnable that reloads the device into the activity, rebuilds the pages, then looks up the new
 * subscription and selects its page. It touches the activity's pages directly, so it must run on
 * the UI thread.
 */
package app.runnables;

import android.content.Context;

import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.ui.MainActivity;

import profile.ProfileManager;

/**
 * Runs on the UI thread after a link subscription has been stored: rebuilds the pages and
 * selects the page of the new subscription (a topic by its id, a place by its label).
 */
public final class LinkSubscriptionRunnable implements Runnable {
    public final MainActivity activity;
    public final Context context;
    public final String topicId;
    public final String label;

    public LinkSubscriptionRunnable(MainActivity activity, Context context, String topicId, String label) {
        this.activity = activity;
        this.context = context;
        this.topicId = topicId;
        this.label = label;
    }

    @Override
    public void run() {
        Log2.root.debug("subscription from link stored (%s, %s)", topicId, label);
        // The device is reloaded before preparePages, so the rebuilt pages include the new
        // subscription.
        activity.device = ProfileManager.getInstance(context).loadDevice();
        activity.preparePages();
        final Device device = activity.device;
        // preparePages has already run even when the device is null; only the page selection is
        // skipped.
        if (device == null) {
            return;
        }
        try {
            // A topic id takes precedence; the label is used only when topicId is null. For a
            // topic, any match selects page (2, 0), and the index found is not used.
            if (topicId != null) {
                if (device.findTopicSubscription(topicId) >= 0) {
                    activity.selectSubscriptionPage(2, 0);
                }
            } else if (label != null) {
                // The position found is turned into the subscription id that selectSubscription
                // needs.
                final int position = device.findSubscriptionByLabel(label);
                if (position >= 0) {
                    activity.selectSubscription(device.getSubscription(position).getId());
                }
            }
        } catch (Exception e) {
            // Selection failures are logged and swallowed, so the rebuilt pages stay in place.
            Log2.root.warnWithException(e, "could not select page of new subscription");
        }
    }
}
