/*
 * Runs on the UI thread to turn downloaded icon bytes into a bitmap. It caches the bitmap in the
 * fragment's icon map under the subscription's topic id and refreshes the list, so rows pick up
 * the new icon.
 */
package app.ui.detail;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import app.log.Log2;

public final class IconBitmapTask implements Runnable {
    public final byte[] iconData;
    public final IconCallback callback;

    public IconBitmapTask(IconCallback callback, byte[] iconData) {
        this.callback = callback;
        this.iconData = iconData;
    }

    @Override
    public void run() {
        IconCallback callback = this.callback;
        TopicListFragment fragment = callback.fragment;
        String topicId = callback.subscription.getTopicId();
        // decodeByteArray returns null for bytes it cannot decode, and that null is stored, so
        // getView then falls back to decoding the description's image.
        Bitmap bitmap = BitmapFactory.decodeByteArray(this.iconData, 0, this.iconData.length);
        Log2.root.debug("addTopicIcon( " + topicId + " )", new Object[0]);
        fragment.topicIcons.put(topicId, bitmap);
        fragment.adapter.notifyDataSetChanged();
        callback.fragment.adapter.notifyDataSetChanged();
    }
}
