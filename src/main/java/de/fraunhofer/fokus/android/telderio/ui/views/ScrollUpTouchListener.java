/*
 * Relays the end of a touch on a view, when the finger lifts, to the ExtScrollView's
 * scrollListener as onScrollSettled for the given ScrollView. It always returns false, so the
 * touch still goes through the view's own handling.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public final class ScrollUpTouchListener implements View.OnTouchListener {

	public final ExtScrollView extScrollView;
	public final ScrollView scrollView;

	public ScrollUpTouchListener(ExtScrollView extScrollView, ScrollView scrollView) {
		this.extScrollView = extScrollView;
		this.scrollView = scrollView;
	}

	@Override
	public final boolean onTouch(View view, MotionEvent event) {

		if (event.getAction() == MotionEvent.ACTION_UP) {
			ExtScrollView.ScrollListener scrollListener = extScrollView.scrollListener;
			if (scrollListener != null) {

				scrollListener.onScrollSettled(scrollView);

			}
		}

		return false;
	}
}
