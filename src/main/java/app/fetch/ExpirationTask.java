/*
 * Fired by a manager's expirator once the scheduled delay has passed. It hands its operation to
 * OperationManager.release, which cancels the operation if its future is not yet done and releases
 * it otherwise.
 */
package app.fetch;

import app.log.Log2;

import java.util.concurrent.Callable;
import java.util.concurrent.Future;

/**
 * Releases an operation once its future has expired.
 */
public final class ExpirationTask implements Runnable {

    public final Future future;
    public final Callable callable;

    public ExpirationTask(Future pFuture,
                          Callable pOperation) {
        future = pFuture;
        callable = pOperation;
    }

    @Override
    public final void run() {
        synchronized (OperationManager.class) {
            Log2.root.debug("expiring future " + future + " of " + callable);
            OperationManager.release(callable);
        }
    }
}
