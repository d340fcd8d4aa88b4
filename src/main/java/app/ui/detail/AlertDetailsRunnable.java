package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

/** Runs one of two scroll actions on the details activity, chosen by actionCode. */
public final class AlertDetailsRunnable implements Runnable
{
	public final int actionCode;
	public final AlertDetailsActivity activity;

	public AlertDetailsRunnable(final AlertDetailsActivity a, final int i)
	{
		actionCode = i;
		activity = a;
	}

	@Override
	public final void run()
	{
		// Code 0 jumps to baseScroll and reports a scroll with all-zero offsets. Any other code
		// only reports that scrolling settled.
		switch (actionCode)
		{
			case 0:
			{
				activity.scrollView.scrollTo(0, activity.baseScroll);
				activity.onScrolled(0, 0, 0, 0);
				break;
			}
			default:
				activity.onScrollSettled(activity.scrollView);
		}
	}
}
