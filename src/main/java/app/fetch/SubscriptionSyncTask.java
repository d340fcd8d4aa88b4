/*
 * A Request whose single sub-task is the Loader for the context. Its call waits for that
 * sub-task's future and then stores the subscription through ProfileManager. forSubscription keeps
 * one cached task per key built from the subscription.
 */
package app.fetch;

import android.content.Context;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import profile.ProfileManager;

import java.util.concurrent.Future;

/**
 * Stores given {@link Subscription} once the loader has completed.
 */
public final class SubscriptionSyncTask extends Request {

    public final Context context;
    public final Subscription subscription;

    public SubscriptionSyncTask(Context pContext,
                                Subscription pSubscription) {
        super();
        context = pContext;
        subscription = pSubscription;
        addTask(Loader.getInstance(pContext));
    }

    @Override
    public final Object call() throws Exception {
        super.call();
        ((Future) getFutures().get(0)).get();
        // This point is reached only when the loader's future completed normally. A loader failure
        // comes out of get as ExecutionException, and the subscription is not stored.
        final ProfileManager manager = ProfileManager.getInstance(context);
        // Storing happens while holding the ProfileManager instance's monitor, so it cannot
        // interleave with other code that synchronizes on that same manager.
        synchronized (manager) {
            manager.storeAndPutSubscription(subscription, null);
        }

        return null;
    }

    public synchronized static SubscriptionSyncTask forSubscription(Context pContext,
                                                                    Subscription pSubscription) {
        // The key is built from the Subscription object itself rather than an id, so createKey
        // decides which subscriptions share a cached task.
        final String key = createKey(SubscriptionSyncTask.class, pSubscription);

        SubscriptionSyncTask task = (SubscriptionSyncTask) getCached(key);

        if (task == null) {
            task = new SubscriptionSyncTask(pContext, pSubscription);
            putCached(key, task);
        }

        return task;
    }
}
