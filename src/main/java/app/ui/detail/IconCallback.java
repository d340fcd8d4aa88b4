/*
 * Receives the result of an icon download for one subscription of the topic list. Non-null bytes
 * go to an IconBitmapTask on the UI thread, because the result changes the fragment's views. Null
 * bytes and failures are only logged.
 */
package app.ui.detail;

import android.app.Activity;

import app.task.CompletionHandler;
import app.log.Log2;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;

public final class IconCallback implements CompletionHandler<byte[]> {
    public final TopicListFragment fragment;
    public final Activity activity;
    public final Subscription subscription;

    public IconCallback(TopicListFragment fragment, Activity activity, Subscription subscription) {
        this.fragment = fragment;
        this.activity = activity;
        this.subscription = subscription;
    }

    @Override
    public void onFailure2(byte[] iconData, Throwable error) {
        Log2.root.errorWithException(error, "could not read icon image", new Object[0]);
    }

    @Override
    public void onSuccess2(byte[] iconData) {
        Log2.root.debug("received icon image", new Object[0]);
        // A success may still carry no data; returning here leaves the row on its description icon
        // or the placeholder.
        if (iconData == null) {
            Log2.root.debug("could not load icon image");
            return;
        }
        this.activity.runOnUiThread(new IconBitmapTask(this, iconData));
    }
}
