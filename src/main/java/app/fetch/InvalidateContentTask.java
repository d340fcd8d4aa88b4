/*
 * Forces content to be refreshed: it clears the manager's index timestamps, invalidates the topic
 * descriptions, touches the database indexes, then returns null.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;

import de.fraunhofer.fokus.android.telderio.content.ContentManager;

/**
 * Invalidate content.
 */
public final class InvalidateContentTask
        extends Request {

  public final Context context;

  public InvalidateContentTask(Context context) {
    super(0);
    this.context = context;
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    Log2.root.debug("call: invalidating content");
    long mark = System.currentTimeMillis();
    ContentManager manager = ContentManager.getInstance(this.context);
    // Holding the manager's lock makes the three steps one unit with respect to other code that
    // synchronizes on the same manager.
    synchronized (manager) {
      manager.clearIndexTimestamps();
      manager.invalidateTopicDescriptions();
      manager.database.touchIndexes();
    }
    Log2.root.debug("invalidating content took "+(System.currentTimeMillis()-mark)+" ms");
    return null;
  }

}
