package de.fraunhofer.fokus.android.telderio.ui;

import app.task.CompletionHandler;

/**
 * Only success is acted on, by posting a task to the host's UI thread. Failures are dropped.
 */
public final class TopicListSuccessCallback implements CompletionHandler<Boolean, Throwable> {

  public final  TopicListActivity host;

  public TopicListSuccessCallback(TopicListActivity host) {
    this.host=host;
  }

  @Override
  public void onSuccess2(final Boolean result) {
    final Runnable onSuccessTask = new androidx.activity.b_2(18,this);
    host.runOnUiThread(onSuccessTask);
  }

  @Override
  public void onFailure2(final  Boolean result, final Throwable t) {
  }

}
