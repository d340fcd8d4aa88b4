/*
 * Receives the outcome of a background read of alert ids for one subscription and hands it to the
 * UI thread. On success the ids and their count are stored in the fragment's alert infos under the
 * subscription's topic id, and the list is refreshed. On failure the error is logged and nothing
 * is stored.
 */
package app.ui.detail;

import androidx.fragment.app.FragmentActivity;

import android.app.Activity;

import app.task.CompletionHandler;
import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import java.util.Arrays;

public final class AlertIdsCallback implements CompletionHandler<CharSequence[]> {
    public final TopicListFragment fragment;
    public final Activity activity;
    public final Subscription subscription;

    public AlertIdsCallback(TopicListFragment fragment, FragmentActivity activity, Subscription subscription) {
        this.fragment = fragment;
        this.activity = activity;
        this.subscription = subscription;
    }

    @Override
    public void onFailure2(CharSequence[] alertIds, Throwable error) {
        Log2.root.errorWithException(error, "could not read alert infos", new Object[0]);
        this.activity.runOnUiThread(() -> Log2.root.debug("no alert infos for %s", this.subscription.getTopicId()));
    }

    @Override
    public void onSuccess2(CharSequence[] alertIds) {
        Log2.root.debug("received alert ids %s", new Object[]{Arrays.toString(alertIds)});
        // The array length is passed as the count, so an empty array gives a count of 0, which the
        // list shows as the no-messages text.
        this.activity.runOnUiThread(() -> TopicListFragment.addAlertInfo(this.fragment, this.subscription.getTopicId(), alertIds, alertIds.length));
    }
}
