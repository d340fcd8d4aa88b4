/*
 * Adapts a task's listeners to a Single<Boolean>: any success emits true whatever the result
 * object, and a failure goes to onError, so false is never emitted.
 */
package de.fraunhofer.fokus.android.location;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import io.reactivex.SingleEmitter;

public class BooleanResultCallback implements OnSuccessListener<Object>, OnFailureListener {
    public final SingleEmitter<Boolean> callback;

    public BooleanResultCallback(final SingleEmitter<Boolean> callback) {
        this.callback = callback;
    }

    @Override
    public void onSuccess(final Object result) {
        callback.onSuccess(true);
    }

    @Override
    public void onFailure(final Exception e) {
        callback.onError(e);
    }
}
