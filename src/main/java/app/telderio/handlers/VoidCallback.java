package app.telderio.handlers;

import app.task.CompletionHandler;

/**
 * Completion handler that ignores both success and failure.
 */
public final class VoidCallback implements CompletionHandler {
    @Override
    public final void onSuccess(Object result) {
    }

    @Override
    public final void onFailure(Object result, Throwable throwable) {
    }
}
