package de.fraunhofer.fokus.android.location;

import com.google.android.gms.tasks.OnFailureListener;

import io.reactivex.SingleEmitter;

/**
 * Forwards a task failure to the wrapped emitter through onError. kind does not change the outcome.
 */
public class ErrorForwardingCallback implements OnFailureListener {
    public final int kind;
    public final SingleEmitter<?> callback;

    public ErrorForwardingCallback(final SingleEmitter<?> callback, final int kind) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onFailure(final Exception e) {
        // every kind forwards the error to the emitter
        switch (kind) {
            case 0:
                callback.onError(e);
                return;
            default:
                callback.onError(e);
                return;
        }
    }
}
