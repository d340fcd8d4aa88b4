/*
 * Runnable that either reports a settled scroll to the alert page or snaps a partly pulled message
 * up to scrollTopOffset, depending on its kind.
 */
package detail;

import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;

/**
 * Posted by the alert page: kind 0 reports that scrolling has settled (after a tap on the status
 * row), kind 1 brings a message that was pulled up part of the way up to its top position; a
 * message back at rest (scroll 0) stays there.
 */
public final class ScrollRunnable implements Runnable
{
	public final AlertDetailFragment fragment;
	public final int kind;

	public ScrollRunnable(final AlertDetailFragment fragment, final int kind)
	{
		this.fragment = fragment;
		this.kind = kind;
	}

	@Override
	public final void run()
	{
		switch (kind)
		{
			case 0:
				fragment.onScrollSettled(fragment.scrollView);
				break;
			// Every kind other than 0 takes this branch.
			default:
				if (fragment.scrollView.getScrollY() > 0)
					fragment.scrollView.smoothScrollTo(0, fragment.scrollTopOffset);
		}
	}
}
