/*
 * Gives the topic alert list adapter a new set of alerts. run() makes the given array the
 * adapter's data, sorts it in place by date, and only then tells the adapter to redraw, so the
 * list shows the new order.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import de.fraunhofer.fokus.android.telderio.content.Alert;

import app.ui.detail.TopicAlertsCallback;

import java.util.Arrays;

public final class AlertSortRunnable implements Runnable {
  public final  TopicAlertsCallback host;
  public final  Alert[] alerts;
  public AlertSortRunnable(TopicAlertsCallback host, final Alert[] alerts) {
    this.host=host;
    this.alerts=alerts;
  }

  @Override
  public void run() {
    final TopicAlertListActivity.AlertAdapter adapter=host.activity.adapter;
    // The assignment yields the same array it stores, so the adapter and the alerts field now hold
    // one shared array, sorted in place.
    Arrays.sort(adapter.alerts = alerts, new TopicAlertListActivity.AlertDateComparator());
    adapter.notifyDataSetChanged();
  }

}
