/*
 * Refreshes the host topic list on the UI thread after a task succeeds. Unlike TopicListCallback,
 * a failure leaves the list untouched.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.task.CompletionHandler;

public final class TopicListSuccessCallback implements CompletionHandler<Boolean> {

  public final  TopicListActivity host;

  public TopicListSuccessCallback(TopicListActivity host) {
    this.host=host;
  }

  @Override
  public void onSuccess2(final Boolean result) {
    final Runnable onSuccessTask = host::refresh;
    host.runOnUiThread(onSuccessTask);
  }

  @Override
  public void onFailure2(final  Boolean result, final Throwable t) {
  }

}
