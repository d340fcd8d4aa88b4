/*
 * Submitted to the internal manager's executor during close, after the expirator has been shut
 * down, so that queued expirations get up to 100 ms to finish.
 */
package app.fetch;

import app.log.Log2;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Waits for the expirator of a manager to shut down.
 */
public final class ExpirationWaiter implements Callable {

    public final OperationManager manager;

    public ExpirationWaiter(OperationManager pManager) {
        manager = pManager;
    }

    @Override
    public final Object call() throws Exception {
        Log2.root.debug("waiting for expirator to shut down");
        try {
            // Only an interrupt during this wait reaches shutdownNow, and the list of expirations
            // that never ran is then logged; an elapsed timeout simply returns.
            manager.expirator.awaitTermination(100L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException exc) {
            Log2.root.debug("shutting expirator down now");
            Log2.root.debug("Not all queued expirations processed %s", manager.expirator.shutdownNow());
        }

        return null;
    }
}
