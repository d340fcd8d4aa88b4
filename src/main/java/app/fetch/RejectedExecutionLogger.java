/*
 * Rejection handler installed on each manager's expirator. A refused task, such as one scheduled
 * after shutdown, is only logged at info level and is never run.
 */
package app.fetch;

import app.log.Log2;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Logs about rejected tasks.
 */
public final class RejectedExecutionLogger implements RejectedExecutionHandler {

    @Override
    public final void rejectedExecution(Runnable pRunnable,
                                        ThreadPoolExecutor pExecutor) {
        Log2.root.info("execution rejected %s", pRunnable);
    }
}
