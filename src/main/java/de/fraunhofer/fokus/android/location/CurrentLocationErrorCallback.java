/*
 * Failure half of the kind-tagged pair used by CurrentLocationRequester: whatever the kind, the
 * task's exception ends the Maybe through onError, so kind is stored but never changes the
 * outcome.
 */
package de.fraunhofer.fokus.android.location;

import com.google.android.gms.tasks.OnFailureListener;

import io.reactivex.MaybeEmitter;

public class CurrentLocationErrorCallback implements OnFailureListener {
    public final int kind;
    public final MaybeEmitter<Object> callback;

    public CurrentLocationErrorCallback(final int kind, final MaybeEmitter<Object> callback) {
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
