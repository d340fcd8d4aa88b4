/*
 * A shared request that runs after ProviderListTask, which in turn waits for Loader, so the device
 * profile and service areas are current first. It updates content from every content URL that
 * covers the profile's bounds. Then it updates each subscription listed by getSubscriptionCount(2)
 * and getSubscription(2, i) as a topic, across the whole world, using that subscription's token.
 * Last, it drops the cached alert query requests so that later callers read the new data.
 */
package app.fetch;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaManager;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaStore;

import java.util.concurrent.Future;

import app.log.Log2;
import profile.ProfileManager;
import service.AlertConstants;

/**
 * Syncs all content the device follows: the alerts of every provider whose service area covers
 * one of its places, and the alerts of each topic it subscribes to. Answers true when done.
 */
public final class ContentSyncer extends Request<Boolean> {

    public final Context context;

    public ContentSyncer(Context context) {
        this.context = context;
        addTask(ProviderListTask.getInstance(context));
    }

    public static synchronized ContentSyncer getInstance(Context context) {
        // The key has no parameters, so getInstance hands out a single shared instance until that
        // instance is released.
        final String key = createKey(ContentSyncer.class);
        ContentSyncer instance = (ContentSyncer) getCached(key);
        if (instance == null) {
            instance = new ContentSyncer(context.getApplicationContext());
            putCached(key, instance);
        }
        return instance;
    }

    @Override
    public final Object call() throws Exception {
        // Waits for predecessors. The following get() on future 0 ignores its value: it only
        // blocks until the provider list is updated and rethrows that task's failure.
        super.call();
        ((Future) getFutures().get(0)).get();
        final ProfileManager profile = ProfileManager.getInstance(context);
        final ContentManager content = ContentManager.getInstance(context);
        // The same bounds array both picks the content URLs and limits each update.
        final LatLngBounds[] bounds = profile.getBounds();
        for (final String url : ServiceAreaManager.getInstance(context).getContentUrls(bounds)) {
            content.updateContent(url, bounds, AlertConstants.shortInterval);
        }
        final Device device = profile.loadDevice();
        // n is read once, so subscriptions added while the loop runs are not synced in this run.
        for (int i = 0, n = device.getSubscriptionCount(2); i < n; i++) {
            final Subscription topic = device.getSubscription(2, i);
            // The topic's content URL comes from its provider's stored service area, not from a
            // ContentUrlTask.
            final String url = ServiceAreaStore.getInstance(context).readArea(topic.getProviderId()).getContentUrl();
            Log2.root.debug("syncing topic %s from %s", topic.getTopicId(), url);
            // Topics are updated with WORLD bounds, so their alerts are kept wherever the alerts
            // are located.
            content.updateTopic(url, topic.getTopicId(), device.getSubscriptionToken(topic.getId()),
                    new LatLngBounds[]{AlertFetchTask.WORLD}, AlertConstants.shortInterval);
        }
        // the alert queries that the screens share read the synced content anew
        forgetCached(AlertsInBoundsTask.class, AlertIdsInBoundsTask.class, ProviderAlertsTask.class, ProviderAlertIdsTask.class);
        return Boolean.TRUE;
    }
}
