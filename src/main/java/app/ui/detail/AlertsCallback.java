/*
 * Receives the fetched alerts for the fragment's subscription, appends any pending test alert, and
 * prepares each alert's display geometry. It then hands the list to fragment.showAlerts on the UI
 * thread. Failures are only logged.
 */
package app.ui.detail;

import android.app.Activity;

import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.log.Log2;
import app.task.CompletionHandler;

public final class AlertsCallback implements CompletionHandler<Alert[]>
{
	public final AlertDetailFragment fragment;

	public AlertsCallback(final AlertDetailFragment c)
	{
		fragment = c;
	}

	@Override
	public final void onSuccess2(Alert[] alerts)
	{
		Alert alert = fragment.pendingTestAlert;
		if (alert != null)
		{
			// Arrays.asList gives a fixed-size view, so it is copied into an ArrayList before the
			// pending test alert is added at the end; 3 fetched alerts become 4.
			final List<Alert> altered = new ArrayList<>(Arrays.asList(alerts));
			altered.add(alert);
			alerts = altered.toArray(new Alert[altered.size()]);
		}
		for (Alert alert2 : alerts)
			alert2.generateDisplayGeometry(() -> fragment.subscription);

		Log2.root.debug("got alerts : " + fragment.subscription.getLabel() + " : " + Arrays.toString(alerts));
		final Activity activity = fragment.getActivity();
		if (activity != null)
		{
			// alerts is reassigned above, so the lambda needs a final copy; with the fragment
			// detached (no activity) the list is dropped.
			final Alert[] shown = alerts;
			activity.runOnUiThread(() -> fragment.showAlerts(shown));
		}
	}

	@Override
	public final void onFailure2(Alert[] alerts, Throwable exception)
	{
		Log2.root.errorWithException(exception, "could not get alerts");
	}
}
