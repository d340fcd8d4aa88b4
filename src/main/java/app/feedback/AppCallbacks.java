/*
 * One class implements several RxJava and Play services callback interfaces, mostly to log
 * outcomes, and kind selects the behaviour in run, accept and apply. onCanceled, the two-argument
 * accept, onMapsSdkInitialized and test ignore kind and always behave the same. test passes
 * Boolean results through as a filter. apply either yields TRUE or unwraps a Map.Entry's value, so
 * entries can be mapped and then filtered.
 */
package app.feedback;

import app.log.Log2;

import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapsSdkInitializedCallback;
import com.google.android.gms.tasks.OnCanceledListener;

import io.reactivex.functions.Action;
import io.reactivex.functions.BiConsumer;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;
import io.reactivex.functions.Predicate;

import java.util.Map;

public final class AppCallbacks
        implements Consumer,
        OnCanceledListener,
        Action,
        Function,
        Predicate,
        BiConsumer,
        OnMapsSdkInitializedCallback {

    /**
     * Selects the branch in run, the one-argument accept and apply; a value with no matching case
     * falls to that method's default branch.
     */
    public final int kind;

    public AppCallbacks(int kind) {
        this.kind = kind;
    }

    @Override
    public void onCanceled() {
        Log2.root.debug("makeGooglePlayServicesAvailable task canceled");
    }

    @Override
    public void run() {
        switch (kind) {
            case 12:
                Log2.root.debug("onLocationServiceAvailability: complete");
                break;

            // Kind 15 completes silently, without logging.
            case 15:
                break;

            default:
                Log2.root.debug("onQueryTextChange: complete");
                break;
        }

    }

    @Override
    public void accept(Object result, Object error) {
        if (error != null) {
            Log2.root.warnWithException((Throwable) error, "onGACheckedChanged");
        } else {
            Log2.root.debug("onGACheckedChanged: guardian angel stopped");
        }
    }

    @Override
    public final void accept(Object result) {
        // The default branch is written first but still runs only for kinds without a case; it
        // expects a Map.Entry and logs its key.
        switch (kind) {
            default:
                Object entry = result;
                Log2.root.verbose("anyOf: checking permission %s", new Object[]{
                        ((Map.Entry) entry).getKey()});
                break;

            case 1:
                Throwable e = (Throwable) result;
                Log2.root.logThrowable(e);
                break;

            case 3:
                e = (Throwable) result;
                Log2.root.warn("stopUpdates: " +
                                "could not remove updates from fused location client: %s",
                        new Object[]{
                                e.toString()});
                break;

            case 4:
                e = (Throwable) result;
                Log2.root.warn("stopUpdates: " +
                                "could not remove updates from location manager: %s",
                        new Object[]{
                                e.toString()});
                break;

            case 5:
                // Here result must be a non-null Boolean; a null throws NullPointerException on
                // unboxing instead of logging "failed".
                Log2.root.info("removing previous location update request %s", new Object[]{
                        ((Boolean) result).booleanValue()
                                ? "successful" : "failed"});
                break;

            case 6:
                Log2.root.warn("refreshing location update request failed: %s", new Object[]{
                        ((Throwable) result).toString()});
                break;

            // Kind 0 is the error hook of FeedbackPresenter.locate, so a failed position lookup is
            // logged at info level and the error still propagates to the subscriber.
            case 0:
                e = (Throwable) result;
                Log2.root.infoWithException(e, "sendFeedback: could not get location");
                break;

            case 7:
                e = (Throwable) result;
                Log2.root.warn("requesting location updates failed: %s", new Object[]{
                        e.toString()});
                break;
        }

    }

    @Override
    public void onMapsSdkInitialized(MapsInitializer.Renderer renderer) {
        Log2.root.debug("onCreate: using maps renderer %s", new Object[]{
                renderer});
    }

    @Override
    public boolean test(Object result) {
        // Unboxes directly, so a null result throws NullPointerException rather than being
        // filtered out.
        return (Boolean) result;
    }

    @Override
    public Object apply(Object result) {
        switch (kind) {
            case 13:
                return Boolean.TRUE;

            case 19:
                return Boolean.TRUE;

            case 20:
                return Boolean.TRUE;

            default:
                // For every kind except 13, 19 and 20 the input must be a Map.Entry; an entry
                // whose value is TRUE yields TRUE, which test then lets through.
                return ((Map.Entry) result).getValue();
        }
    }

}
