/*
 * Supplies the description of a topic, preferring the locally stored copy and refreshing it from
 * the provider's content server when needed. It first waits for the provider's content url task.
 * It then reads the stored description with its etag, timestamp and cached icon and background
 * bytes. It fetches a fresh copy through the content manager when nothing is stored or the stored
 * copy is older than a week. The icon and background tasks depend on this result.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;
import android.database.Cursor;

import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;
import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.content.TopicDescription;

import java.util.concurrent.Future;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicDescriptionTask
        extends Request {

  public final CharSequence topicId;
  public final CharSequence language;
  public final Context context;

  public static synchronized TopicDescriptionTask getInstance(
          Context context,
          String topicId,
          String providerName,
          CharSequence language) {
    // Unlike the image tasks, the cache key includes provider and language, so each combination of
    // topic, provider and language gets its own task.
    String key = createKey(TopicDescriptionTask.class,topicId,providerName,language);
    TopicDescriptionTask instance = (TopicDescriptionTask) getCached(key);
    if (instance == null) {
      instance = new TopicDescriptionTask(context,topicId,providerName,language);
      putCached(key,instance);
    }
    return instance;
  }

  public TopicDescriptionTask(Context context, String topicId, String providerName, CharSequence language) {
    super(Long.MAX_VALUE);
    this.context = context;
    this.topicId = topicId;
    this.language = language;
    addTask(ContentUrlTask.getInstance(this.context,providerName));
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    Log2.root.debug("call");
    @SuppressWarnings("unchecked") //
    Future contentUrlFuture = (Future) this.getFutures().get(0);
    // get content url from the future
    CharSequence contentUrl = (CharSequence) contentUrlFuture.get();
    CharSequence topicId = this.topicId;
    Log2.root.debug("loading description for topic "+topicId+" from content url "+contentUrl);
    Context context = this.context;
    TopicDescription instance = null;
    ContentDatabase contentDb = ContentDatabase.getInstance(context);
    // find topic description in local db
    String id = topicId.toString();
    Log2.root.debug("readTopicDescription( "+id+" )");
    Cursor cursor = contentDb.database.rawQuery(
            "SELECT json, etag, timestamp, iconImage, backgroundImage FROM topic_descriptions WHERE id = ?;",
            new String[]{id});
    String json = null;
    try {
      // move(1) steps from before the first row to the first, so only the first matching row is
      // used. With no row, the instance stays null and a fetch is forced below.
      if (cursor.move(1)) {
        json = cursor.getString(0);
        String storedETag = cursor.getString(1);
        long timestamp = cursor.getLong(2);
        byte[] iconImage = cursor.getBlob(3);
        byte[] backgroundImage = cursor.getBlob(4);
        instance = new TopicDescription(new JSONObject(json));
        instance.setETag(storedETag);
        instance.setTimestamp(timestamp);
        // A null blob means no image was stored, and the description is left without one.
        if (iconImage != null) {
          Log2.root.debug("got icon bytes length "+iconImage.length);
          instance.setIconImage(iconImage);
        }
        if (backgroundImage != null) {
          Log2.root.debug("got background bytes length "+backgroundImage.length);
          instance.setBackgroundImage(backgroundImage);
        }
      }
    } catch (JSONException e) {
      throw new RuntimeException("Could not read topic description from db: "+json, e);
    } finally {
      cursor.close();
    }
    // etag
    String eTag = null;
    // check time stamp (older than seven days)
    boolean fetchRequired = true;
    if (instance != null) {
      // 604800000 ms is 7 × 24 × 3600 × 1000. For example, a copy stored eight days ago has an age
      // of 691200000 ms, so a fetch is required.
      fetchRequired = (System.currentTimeMillis()-instance.getTimestamp()) > 604800000L;
      eTag = instance.getEtag();
    }
    // When nothing was stored, the fetch goes out with a null etag; otherwise it carries the
    // stored etag. If the fetch returns null, the stored copy is returned, or null when none
    // existed.
    if (fetchRequired) {
      // load instance from content url
      TopicDescription updatedInstance =
              ContentManager.getInstance(context).loadTopicDescription2(
                      contentUrl,
                      topicId,
                      this.language,
                      eTag);
      // only update if we got a new instance
      if (updatedInstance != null) {
        instance = updatedInstance;
      }
    }
    return instance;
  }

}
