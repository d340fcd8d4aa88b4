package app.feedback;

import android.location.Location;

import io.reactivex.functions.Consumer;

/**
 * Logging sink for Rx streams. Kind sets the cast: 0 expects a Location, 2 and 3 a Throwable, and
 * other kinds ignore the result.
 */
public final class LogConsumer implements Consumer {

    public final int kind;

    public LogConsumer(int kind) {
        this.kind = kind;
    }

    @Override
    public final void accept(Object result) {
        switch (kind) {
            case 2:
                ba.a_2.a.g("removing previous location update request failed: %s", new Object[]{
                        ((Throwable) result).toString()});
                break;

            case 0:
                ba.a_2.a.b("sendFeedback: current location %s", new Object[]{
                        (Location) result});
                break;

            case 3:
                Throwable throwable = (Throwable) result;
                ba.a_2.a.d(throwable);
                break;

            case 1:
            default:
                ba.a_2.a.l("anyOf: granted", new Object[0]);
                break;
        }
    }
}
