/*
 * Callback pair for a finished task's success or failure. NoOpHandler ignores both, for callers
 * that need no reaction.
 */
package app.task;

public interface CompletionHandler<T> {

    public static final class NoOpHandler<T> implements CompletionHandler<T> {
        @Override
        public final void onSuccess2(T result) {
        }

        @Override
        public final void onFailure2(T result, Throwable error) {
        }
    }

    void onSuccess2(T result);

    void onFailure2(T result, Throwable error);
}
