/*
 * Handles the result of a step in acknowledging an alert. On success it marks the alert read
 * locally and submits a MarkAlertReadTask request through the activity's request manager, with
 * AcknowledgeMessageCallback receiving that result. On failure it logs the alert id and shows a
 * toast on the UI thread.
 */
package app.ui.detail;

import android.widget.Toast;

import de.quadeza.telderio.R;

import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

import app.fetch.MarkAlertReadTask;
import app.fetch.Request;
import app.log.Log2;
import app.task.CompletionHandler;

public final class AlertReadCallback implements CompletionHandler<Boolean>
{
  public final AlertDetailsActivity activity;
  public final Alert alert;

  public AlertReadCallback( final AlertDetailsActivity activity , final Alert alert )
  {
    this.activity = activity;
    this.alert = alert;
  }

  @Override
  public final void onSuccess2( final Boolean ignored )
  {
    alert.setRead( true );

    final Request request = MarkAlertReadTask.forAlert( activity , alert );

    activity.requestManager.submitWithHandler( request , request.ttl , new AcknowledgeMessageCallback( this ) );
  }

  @Override
  public final void onFailure2( final Boolean ignored , final Throwable exception )
  {
    Log2.root.errorWithException( exception , "Could not acknowledge message %s" , alert.getId() );
    activity.runOnUiThread( () -> Toast.makeText( activity , R.string.acknowledge_failed , Toast.LENGTH_LONG ).show() );
  }
}
