/*
 * BaseTask whose input and result share one type parameter.
 */
package app.task;

public final class SimpleTask<T> extends BaseTask<T, T> {
    public SimpleTask(TaskParams task) {
        super(task);
    }
}
