/*
 * A CompletionHandler that ignores both outcomes; RequestCallback passes it when putting a
 * subscription.
 */
package app.telderio.handlers;

import app.task.CompletionHandler;

public final class VoidCallback implements CompletionHandler {
    @Override
    public final void onSuccess2(Object result) {
    }

    @Override
    public final void onFailure2(Object result, Throwable throwable) {
    }
}
