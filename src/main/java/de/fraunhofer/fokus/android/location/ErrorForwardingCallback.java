package de.fraunhofer.fokus.android.location;

/**
 * Forwards a task failure to the wrapped emitter through c. kind does not change the outcome.
 */
public class ErrorForwardingCallback implements d4.d {
    public final int kind;
    public final s7.q_2 callback;

    public ErrorForwardingCallback(final s7.q_2 callback, final int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void e(final Exception e) {
        // every kind forwards the error to the emitter
        switch (kind) {
            case 0:
                callback.c(e);
                return;
            default:
                callback.c(e);
                return;
        }
    }
}
