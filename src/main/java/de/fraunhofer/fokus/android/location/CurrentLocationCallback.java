/*
 * Passes a current-location task result to a Maybe emitter, with kind choosing how;
 * CurrentLocationRequester uses kind 0.
 */
package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.location.Location;

import com.google.android.gms.tasks.OnSuccessListener;

import io.reactivex.MaybeEmitter;

public class CurrentLocationCallback implements OnSuccessListener<Object> {
    public final int kind;
    public final MaybeEmitter<Object> callback;

    public CurrentLocationCallback(final int kind, final MaybeEmitter<Object> callback) {
        this.kind = kind;
        this.callback = callback;
    }

    @Override
    public void onSuccess(final Object result) {
        switch (kind) {
            // Kind 0 casts to Location, so another result type throws ClassCastException; a null
            // fix completes the Maybe empty, and after onSuccess the following onComplete has no
            // effect because the Maybe has already ended.
            case 0: {
                final Location location = (Location) result;
                Log2.root.debug("got current location %s", location);
                if (null != location) {
                    callback.onSuccess(location);
                }
                callback.onComplete();
                return;
            }
            default:
                // any other kind passes the result on without completing
                callback.onSuccess(result);
                return;
        }
    }
}
