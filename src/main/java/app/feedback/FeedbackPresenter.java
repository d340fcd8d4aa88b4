package app.feedback;

import mvp.BasePresenter;

import service.ContentServiceFactory;
import service.ResponseStore;

import app.support.PermissionsManager;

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

    public ContentServiceFactory feedbackPrefs;

    public String feedbackId = null;

    public long feedbackTime = 0L;

    public long feedbackBucket = 0L;

    public String lastFeedbackId = null;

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

}
