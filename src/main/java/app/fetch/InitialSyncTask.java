/*
 * A Request that registers two sub-tasks in its constructor: a fresh InvalidateContentTask and the
 * ContentSyncer obtained for the context. After super.call, it blocks on the first and then the
 * second future from getFutures before returning.
 */
package app.fetch;

import android.content.Context;

import app.log.Log2;

import java.util.ArrayList;
import java.util.concurrent.Future;

/**
 * Invalidates the local content and waits for it to be synced.
 */
public final class InitialSyncTask extends Request {

    public static final int ID;

    static {
        ID = 0;
    }

    public InitialSyncTask(Context pContext) {
        super(0L);

        final InvalidateContentTask invalidateTask;
        synchronized (InvalidateContentTask.class) {
            invalidateTask = new InvalidateContentTask(pContext);
        }
        addTask(invalidateTask);
        addTask(ContentSyncer.getInstance(pContext));
    }

    @Override
    public final Object call() throws Exception {
        super.call();

        final ArrayList futures;

        // The futures are waited on in order. A failure in either sub-task is rethrown by get as
        // ExecutionException and leaves call without waiting further.
        futures = getFutures();

        Log2.root.debug("call: waiting for invalidating content");
        ((Future) futures.get(0)).get();
        Log2.root.debug("call: waiting syncing content");
        ((Future) futures.get(1)).get();
        Log2.root.debug("call: content synced");

        return null;
    }
}
