/*
 * Produces the background image bytes for one topic once the topic description task, its only
 * dependency, has finished. Bytes already attached to the description are returned directly.
 * Otherwise the background variant chosen for the device's dpi is loaded through the content
 * manager and attached to the description. The result is null when the topic has no background at
 * all.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;

import app.support.DeviceInfo;
import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.content.TopicDescription;

import java.util.concurrent.Future;

/**
 * Compose background bitmap.
 */
public final class BackgroundImageTask
        extends Request<byte[]> {

  public final CharSequence topicId;
  public final Context context;

  /**
   * One task is cached per topic id. providerName and language only matter for the call that
   * creates it, so later calls with the same topic get that first task.
   */
  public static synchronized BackgroundImageTask getInstance(
          Context context,
          String topicId,
          String providerName,
          String language) {
    String key = createKey(BackgroundImageTask.class,topicId);
    BackgroundImageTask instance = (BackgroundImageTask) getCached(key);
    if (instance == null) {
      instance = new BackgroundImageTask(context,topicId,providerName,language);
      putCached(key,instance);
    }
    return instance;
  }


  public BackgroundImageTask(Context context, String topicId, String providerName, String language) {
    super(30000);
    this.context = context;
    this.topicId = topicId;
    // load topic description
    addTask(TopicDescriptionTask.getInstance(this.context,topicId,providerName,language));
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    @SuppressWarnings("unchecked") //
    Future future = (Future) this.getFutures().get(0);
    TopicDescription description = (TopicDescription) future.get();
    // has background attached?
    if (description.hasBackgroundImage()) {
      return description.getBackgroundImage();
    } else if (description.hasBackground()) {
      CharSequence topicId = this.topicId;
      Log2.root.debug("loading background bitmap for topic "+topicId);
      Context context = this.context;
      // The device dpi decides which background variant getBackground hands to the loader.
      float targetDpi = DeviceInfo.getDpi(context);
      ContentManager manager = ContentManager.getInstance(context);
      // load background image
      byte[] image = manager.loadTopicBackground2(
              description.getBackground(targetDpi),
              topicId
      );
      description.setBackgroundImage(image);
      return image;
    }
    return null;
  }

}
