/*
 * A completion handler chained after a MessageReadCallback. It reaches the alert detail fragment
 * through that callback: on success it updates the action menu on the UI thread, and on failure it
 * logs the alert id.
 */
package app.ui.detail;

import android.app.Activity;
import android.view.View;

import app.log.Log2;
import app.task.CompletionHandler;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;

/**
 * Told once an acknowledged alert is marked read in the local store: hides the action menu and
 * lets the fragment show the "acknowledged" state.
 */
public final class MessageRefreshCallback implements CompletionHandler<Object>
{
	public final MessageReadCallback readCallback;

	public MessageRefreshCallback(final MessageReadCallback c)
	{
		readCallback = c;
	}

	@Override
	public final void onSuccess2(Object data)
	{
		final AlertDetailFragment fragment = readCallback.fragment;
		final Activity activity = fragment.getActivity();
		// getActivity is null once the fragment is detached; in that case the update is dropped
		// instead of posted.
		if (activity != null)
			activity.runOnUiThread(() -> {
				// The menu is hidden first, so any visibility that updateActionMenu sets
				// afterwards takes effect.
				fragment.actionMenu.setVisibility(View.GONE);
				fragment.updateActionMenu();
			});
	}

	@Override
	public final void onFailure2(Object data, Throwable exception)
	{
		Log2.root.errorWithException(exception, "Could not mark message %s read", readCallback.fragment.currentAlert.getId());
	}
}
