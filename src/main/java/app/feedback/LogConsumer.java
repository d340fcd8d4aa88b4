/*
 * Consumer that logs one fixed message per kind at info, debug, warn or verbose level; kind 1 and
 * any unknown kind both log the grant message.
 */
package app.feedback;

import app.log.Log2;

import android.location.Location;

import io.reactivex.functions.Consumer;

public final class LogConsumer implements Consumer {

    public final int kind;

    public LogConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 2:
                Log2.root.info("removing previous location update request failed: %s", new Object[]{
                        ((Throwable) result).toString()});
                break;

            case 0:
                // Kind 0 is the success hook of FeedbackPresenter.locate and logs the Location
                // before it is turned into a geohash.
                Log2.root.debug("sendFeedback: current location %s", new Object[]{
                        (Location) result});
                break;

            case 3:
                // Kind 3 is the error handler of sendFeedback's subscription, so a failed lookup
                // or send is only logged and no state is saved.
                Throwable throwable = (Throwable) result;
                Log2.root.warnThrowable(throwable);
                break;

            case 1:
            default:
                Log2.root.verbose("anyOf: granted");
                break;
        }
    }
}
