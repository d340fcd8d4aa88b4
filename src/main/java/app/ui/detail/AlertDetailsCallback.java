/*
 * Receives the result of loading one alert for the details screen. On success it stores the alert
 * on the activity, then refreshes its views and its action menu. On failure it only logs the error
 * with the requested id.
 */
package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

import app.log.Log2;
import app.task.CompletionHandler;

public final class AlertDetailsCallback implements CompletionHandler<Alert>
{
  public final AlertDetailsActivity activity;
  public final CharSequence alertId;

  public AlertDetailsCallback( final AlertDetailsActivity activity , final String alertId )
  {
    this.activity = activity;
    this.alertId = alertId;
  }

  @Override
  public final void onSuccess2( final Alert alert )
  {
    Log2.root.debug( "loadAlertDetails.onSuccess " + alert + " )" );
    // This is stored first so that updateViews and updateActionMenu both read the new alert.
    activity.alert = alert;
    activity.updateViews();
    AlertDetailsActivity.updateActionMenu( activity );
  }

  @Override
  public final void onFailure2( final Alert ignored , final Throwable exception )
  {
    Log2.root.errorWithException( exception , "Could not get alerts for id %s" , alertId );
  }
}
