/*
 * Completion handler for reading one topic's description. Failures and null results are only
 * logged. A real description is wrapped, together with this callback, in a TopicDescriptionUpdater
 * and run on the UI thread. The fragment, subscription and token fields are not read here; the
 * updater receives them through this object.
 */
package app.ui.detail;

import androidx.fragment.app.FragmentActivity;

import android.app.Activity;

import app.task.CompletionHandler;
import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.content.TopicDescription;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;

/**
 * Handles the topic description load for one subscription and keeps the subscription's token for
 * the later UI update.
 */
public final class TopicListDescriptionCallback implements CompletionHandler<TopicDescription> {
    /**
     * Holds the String passed to the constructor, widened to CharSequence.
     */
    public final CharSequence protectedAreaToken;
    public final TopicListFragment fragment;
    public final Subscription subscription;
    public final Activity activity;

    public TopicListDescriptionCallback(TopicListFragment fragment, FragmentActivity activity, Subscription subscription, String protectedAreaToken) {
        this.fragment = fragment;
        // Kept as a plain Activity, because only runOnUiThread is used on it.
        this.activity = activity;
        this.subscription = subscription;
        this.protectedAreaToken = protectedAreaToken;
    }

    @Override
    public void onFailure2(TopicDescription description, Throwable error) {
        // Nothing is posted to the UI on failure.
        Log2.root.errorWithException(error, "could not read topic description from cache", new Object[0]);
    }

    @Override
    public void onSuccess2(TopicDescription description) {
        Log2.root.debug("received topic description: %s", new Object[]{description});
        // A null description counts as a failed load and does not reach the UI.
        if (description == null) {
            Log2.root.error("could not load topic description");
            return;
        }
        // Views may only be changed on the main thread, so the update is posted with
        // runOnUiThread.
        this.activity.runOnUiThread(new TopicDescriptionUpdater(this, description));
    }
}
