/*
 * Meant to be posted as a Runnable: scrollView and baseScroll are read from the activity when run
 * executes, not when the object is built.
 */
package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

/** Smoothly scrolls the details activity back to its base position. */
public final class AlertDetailsScrollRunnable implements Runnable
{
	public final int actionCode;
	public final AlertDetailsActivity activity;

	public AlertDetailsScrollRunnable(final AlertDetailsActivity a, final int i)
	{
		actionCode = i;
		activity = a;
	}

	@Override
	public final void run()
	{
		// Every actionCode value, 0 or any other, ends in the same smooth vertical scroll to
		// baseScroll with x held at 0.
		switch (actionCode)
		{
			case 0:
			{
				activity.scrollView.smoothScrollTo(0, activity.baseScroll);
				break;
			}
			default:
				activity.scrollView.smoothScrollTo(0, activity.baseScroll);
		}
	}
}
