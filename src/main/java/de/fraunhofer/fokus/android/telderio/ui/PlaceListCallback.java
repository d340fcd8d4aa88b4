/*
 * Completion handler for a place-list task. On success it posts an m1_2 runnable, built with 16
 * and this callback, to the host activity's UI thread.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import androidx.appcompat.widget.m1_2;

import app.task.CompletionHandler;

public final class PlaceListCallback implements CompletionHandler<Boolean, Throwable> {

  public final  PlaceListActivity host;

  public PlaceListCallback(PlaceListActivity host) {
    this.host=host;
  }

  @Override
  public void onFailure2( Boolean result, final Throwable t) {
  }

  @Override
  public void onSuccess2( final Boolean result) {
    final Runnable onSuccessTask = new m1_2(16,this);
    // runOnUiThread runs the task at once if the caller is already on the UI thread, and queues it
    // otherwise.
    host.runOnUiThread(onSuccessTask);
  }

}
