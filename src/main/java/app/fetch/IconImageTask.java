/*
 * Produces the icon image bytes for one topic after the topic description task it depends on has
 * finished. Bytes already attached to the description are returned directly. Otherwise the icon
 * variant for the device's dpi is downloaded through the content manager and attached to the
 * description. The result is null when the topic has no icon at all.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;

import app.support.DeviceInfo;
import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.content.TopicDescription;

import java.util.concurrent.Future;

/**
 * Compose icon bitmap.
 */
public final class IconImageTask
        extends Request<byte[]> {

  public final CharSequence topicId;
  public final Context context;

  /**
   * Cached by topic id alone, so providerName and language take effect only when the first task
   * for that topic is created.
   */
  public static synchronized IconImageTask getInstance(
          Context context,
          String topicId,
          String providerName,
          CharSequence language) {
    String key = createKey(IconImageTask.class,topicId);
    IconImageTask instance = (IconImageTask) getCached(key);
    if (instance == null) {
      instance = new IconImageTask(context,topicId,providerName,language);
      putCached(key,instance);
    }
    return instance;
  }

  public IconImageTask(Context context, String topicId, String providerName, CharSequence language) {
    super(30000);
    this.context = context;
    this.topicId = topicId;
    Log2.root.debug("constructor( "+context+", "+topicId+", "+providerName+" )");
    // load topic description
    addTask(TopicDescriptionTask.getInstance(this.context,topicId,providerName,language));
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    @SuppressWarnings("unchecked") //
    Future future = (Future) this.getFutures().get(0);
    TopicDescription description = (TopicDescription) future.get();
    // has icon attached?
    if (description.hasIconImage()) {
      return description.getIconImage();
    } else if (description.hasIcon()) {
      CharSequence topicId = this.topicId;
      Log2.root.debug("loading icon bitmap for topic "+topicId);
      Context context = this.context;
      float targetDpi = DeviceInfo.getDpi(context);
      ContentManager manager = ContentManager.getInstance(context);
      // load topic icon
      byte[] image = manager.loadTopicIcon2(
              description.getIcon(targetDpi),
              topicId
      );
      // Attaching the bytes lets the first branch return them without a download when this same
      // description object is handled again.
      description.setIconImage(image);
      return image;
    }
    return null;
  }

}
