package de.fraunhofer.fokus.android.telderio.ui;

import androidx.appcompat.widget.l1_2;
import androidx.appcompat.widget.m1_2;

import app.task.CompletionHandler;

/**
 * Both outcomes post their own task to the host's UI thread. The result and the error are not read
 * here.
 */
public final class TopicListCallback implements CompletionHandler<Boolean, Throwable> {


  public final  TopicListActivity host;

  public TopicListCallback(TopicListActivity host) {
    this.host=host;
  }

  @Override
  public void onFailure2(final Boolean result,final  Throwable t) {
    final Runnable r2 = new l1_2(18,this);
    host.runOnUiThread(r2);
  }
  @Override
  public void onSuccess2(final  Boolean result) {
    final Runnable onSuccessTask = new m1_2(17,this);
    host.runOnUiThread(onSuccessTask);
  }

}
