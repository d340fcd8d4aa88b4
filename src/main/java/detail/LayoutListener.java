/*
 * Global layout listener that, once the alert page has a visible height, derives the page's scroll
 * and fade offsets from it, sizes the space above the status row, and unregisters itself.
 */
package detail;

import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.appcompat.app.AppCompatActivity;

import app.log.Log2;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;
import de.fraunhofer.fokus.android.telderio.ui.PagerFragment;

/**
 * Sizes the alert page once its visible height is known, then removes itself (self[0] is this very
 * listener). At rest only the status row of the message shows at the bottom, above it the map;
 * pulled up by scrollTopOffset the message starts 15% below the top. The map cover fades in over
 * that distance, the service and page indicators fade out over the first 15%.
 */
public final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
{
	public final AlertDetailFragment fragment;
	/**
	 * Removal at the end uses self[0], so it must hold the listener registered on rootView's
	 * observer.
	 */
	public final ViewTreeObserver.OnGlobalLayoutListener[] self;

	public LayoutListener(final AlertDetailFragment fragment, final ViewTreeObserver.OnGlobalLayoutListener[] self)
	{
		this.fragment = fragment;
		this.self = self;
	}

	@Override
	public final void onGlobalLayout()
	{
		final AppCompatActivity activity = (AppCompatActivity) fragment.getActivity();
		final int visibleHeight = PagerFragment.getVisibleHeight(activity, fragment.rootView);
		Log2.root.debug("onGlobalLayout: got visible height %d", visibleHeight);
		// A zero height means the page is not measured yet; the listener stays registered and
		// tries again on the next layout pass.
		if (visibleHeight == 0)
			return;

		final int detailsHeight = Math.max(0, visibleHeight - fragment.statusIndicatorGrid.getHeight());
		// Example: visible height 2000 and status row 200 give details 1800, scrollTopOffset 1800
		// - 300 = 1500, and both indicator offsets 300.
		fragment.scrollTopOffset = Math.max(0, detailsHeight - (int) (visibleHeight * 0.15f));
		fragment.scrollThreshold = fragment.scrollTopOffset;
		fragment.mapCoverOffset = fragment.scrollTopOffset;
		fragment.serviceIndicatorsOffset = (int) (visibleHeight * 0.15f);
		fragment.pageIndicatorOffset = (int) (visibleHeight * 0.15f);

		final View detailsSpace = fragment.detailsSpace;
		final ViewGroup.LayoutParams layoutParams = detailsSpace.getLayoutParams();
		layoutParams.height = detailsHeight;
		detailsSpace.setLayoutParams(layoutParams);

		fragment.rootView.getViewTreeObserver().removeOnGlobalLayoutListener(self[0]);
	}
}
