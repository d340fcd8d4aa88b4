/*
 * Refreshes the host topic list when a task finishes, whether it succeeded or failed. Both paths
 * post host.refresh to the UI thread, so the refresh never runs on the calling thread.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.task.CompletionHandler;

public final class TopicListCallback implements CompletionHandler<Boolean> {


  public final  TopicListActivity host;

  public TopicListCallback(TopicListActivity host) {
    this.host=host;
  }

  @Override
  public void onFailure2(final Boolean result,final  Throwable t) {
    // The failure's result and throwable are not passed on. The list is only redrawn.
    final Runnable onFailureTask = host::refresh;
    host.runOnUiThread(onFailureTask);
  }
  @Override
  public void onSuccess2(final  Boolean result) {
    final Runnable onSuccessTask = host::refresh;
    host.runOnUiThread(onSuccessTask);
  }

}
