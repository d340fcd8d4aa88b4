/*
 * A Callable used to defer a Single. Every kind, including 1, returns the feedback view's
 * requestPermissions result, so the request is built only when call() runs.
 */
package callbacks;

import app.feedback.FeedbackView;

import io.reactivex.SingleSource;

import java.util.concurrent.Callable;

/**
 * Deferred request of a feedback view: kind 1 (and any other) gives the view's permission
 * request, built only when subscribed.
 */
public final class ViewCallable implements Callable<SingleSource<Boolean>> {

    public final int kind;
    public final FeedbackView view;

    public ViewCallable(int kind, FeedbackView view) {
        this.kind = kind;
        this.view = view;
    }

    @Override
    public final SingleSource<Boolean> call() {
        switch (kind) {
            case 1:
            default:
                return view.requestPermissions();
        }
    }
}
