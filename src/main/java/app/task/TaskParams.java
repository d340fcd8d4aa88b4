/*
 * Empty AsyncTaskBase subclass passed to BaseTask and SimpleTask constructors.
 */
package app.task;

import app.async.AsyncTaskBase;

public final class TaskParams<T> extends AsyncTaskBase<T> {
}
