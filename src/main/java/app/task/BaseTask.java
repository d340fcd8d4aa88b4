/*
 * Async task base whose constructor accepts but ignores its TaskParams.
 */
package app.task;

import app.async.AsyncTaskBase;

public abstract class BaseTask<T, R> extends AsyncTaskBase<R> {
    public BaseTask(TaskParams task) {
    }
}
