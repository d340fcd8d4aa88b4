package app.feedback;

import mvp.BasePresenter;

import service.ContentServiceFactory;
import service.ResponseStore;

import app.support.PermissionsManager;

import android.content.Context;
import android.location.Location;

import de.fraunhofer.fokus.android.location.CurrentLocationRequester;
import de.fraunhofer.fokus.android.location.LocationUpdatesManager;
import de.fraunhofer.fokus.android.telderio.geo.GeoHash;
import de.fraunhofer.fokus.android.telderio.spell.Feedback;

import io.reactivex.Completable;
import io.reactivex.Maybe;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;

import java.util.UUID;

/**
 * Holds plug-in and positioning state. The listeners and consumers read and write these public
 * fields directly.
 */
public final class FeedbackPresenter extends BasePresenter<FeedbackView> {

    public final PermissionsManager permissionChecker = PermissionsManager.getInstance();

    /**
     * Whether the plug-in is enabled.
     */
    public boolean enabled = false;

    /**
     * Whether positioning is allowed.
     */
    public boolean positioningAllowed = false;

    public ResponseStore prefs;

    public ContentServiceFactory client;

    public String feedbackId = null;

    public long feedbackTime = 0L;

    public long feedbackBucket = 0L;

    public String lastFeedbackId = null;

    /**
     * The store the screen reads the saved state from; the same as getPrefs().
     */
    public ResponseStore store;

    public String deviceId;

    /**
     * Characters of the geohash a report carries: 7 give a cell of about 150 m.
     */
    public static final int GEOHASH_PRECISION = 7;

    public final ResponseStore getStore() {
        return getPrefs();
    }

    /**
     * Created on the first call that has a view attached. Without a view it returns null.
     * Synchronized so only one instance is fetched.
     */
    public final synchronized ResponseStore getPrefs() {
        if (prefs == null
                && view != null) {
            prefs = ResponseStore.getInstance(view.getActivity());
        }
        return prefs;
    }

    /**
     * Writes the current state to the preferences.
     */
    public final void savePreferences() {
        prefs.preferences.edit().putBoolean("enabled", enabled)
                .apply();
        // Positioning is saved as true only while the plug-in is also enabled.
        prefs.preferences.edit().putBoolean("positioning_allowed",
                        enabled && positioningAllowed)
                .apply();
        prefs.preferences.edit().putLong("last_feedback_time", feedbackTime)
                .apply();
        prefs.preferences.edit().putLong("last_feedback_bucket", feedbackBucket)
                .apply();
        // A null feedbackId removes the key, since putString with null acts as a removal.
        prefs.preferences.edit().putString("last_feedback_id", feedbackId)
                .apply();
    }

    /**
     * The geohash of the current position, which a report and a survey answer (spell/ui/ExtensionView)
     * carry. Fails when there is no position.
     */
    public static Single<String> locate(Context context) {
        return Maybe.create(new CurrentLocationRequester(LocationUpdatesManager.getInstance(context)))
                .toSingle()
                .doOnSuccess(new LogConsumer(0))
                .doOnError(new AppCallbacks(0))
                .map(location -> GeoHash.encode(((Location) location).getLatitude(),
                        ((Location) location).getLongitude(), GEOHASH_PRECISION));
    }

    /**
     * Sends the report: takes the current position and posts its geohash as spell Feedback
     * (SendFeedbackCallable), then keeps the feedback id and time, shows the acknowledgement and
     * offers to retract. Without a position nothing is sent.
     */
    public final void sendFeedback() {
        final FeedbackView view = this.view;
        final long now = System.currentTimeMillis();
        final Feedback feedback = new Feedback();
        feedback.setTimestamp(now);
        feedback.setFeedbackId(UUID.randomUUID().toString());
        disposables.add(locate(view.getActivity())
                .flatMapCompletable(geohash -> {
                    feedback.setGeohash(geohash);
                    return Completable.defer(new SendFeedbackCallable(this, feedback));
                })
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> {
                    feedbackId = feedback.feedbackId;
                    feedbackTime = now;
                    savePreferences();
                    view.clearFeedback();
                    view.setLocationEnabled(false);
                    view.updateStatus(2, positioningAllowed);
                }, new LogConsumer(3)));
    }

}
