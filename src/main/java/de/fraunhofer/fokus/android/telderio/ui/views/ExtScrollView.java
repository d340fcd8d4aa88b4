/*
 * ScrollView that reports scrolling to one ScrollListener and can block touch input. Every scroll
 * change is passed on as onScrolled. After fling() it also checks each change until the motion
 * drops below 2 pixels per step or reaches the top or bottom. It then calls onScrollSettled once
 * and clears the flinging flag. touchDisabled, which setEnabled(false) sets, stops the view from
 * intercepting touches and from accepting a gesture's down event.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ScrollView;

public final class ExtScrollView extends ScrollView {


    public interface ScrollListener {

        /**
         *
         * @param l Current horizontal scroll origin
         * @param t Current vertical scroll origin
         * @param oldL Previous horizontal scroll origin
         * @param oldT Previous vertical scroll origin
         */
        public void onScrolled(final int l, final int t, final int oldL, final int oldT);

        /**
         * Called once a fling has come to rest.
         */
        public void onScrollSettled(ScrollView scrollView);
    }

    /**
     * null means no listener. Both callbacks check for it.
     */
    public ScrollListener scrollListener = null;

    public boolean touchDisabled = false;

    /**
     * Set by fling and cleared in onScrollChanged once the fling settles.
     */
    public boolean flinging;


    public ExtScrollView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        setOnTouchListener(new ScrollUpTouchListener(this,this));
    }

    public final boolean isAtBottom(int pixelThreshold) {
        // A negative threshold is clamped to 0, so the check never asks for scrolling past the end
        // of the content.
        if (pixelThreshold<0) pixelThreshold=0;
        int scrollViewHeight = 0;
        final int childCount = getChildCount();

        if (childCount > 0) {
            final View lastChild = getChildAt( childCount-1);
            // Content height is the last child's bottom plus the bottom padding. Example: a child
            // ending at 1200 px, padding 0, view height 800 and threshold 50 give an at-bottom
            // result once scrollY is 350 or more.
            scrollViewHeight = lastChild.getBottom() + getPaddingBottom();
            return (getScrollY() >= (scrollViewHeight - getHeight() - pixelThreshold));
        }
        // With no children there is nothing to scroll, so the view counts as being at the bottom.
        return true;
    }

    /**
     *
     * @see android.widget.ScrollView#fling(int)
     */
    @Override
    public void fling(final int velocityY) {
        super.fling(velocityY);
        // Marks that the coming scroll changes belong to a fling, so onScrollChanged can report
        // when it ends.
        flinging = true;
    }

    /**
     *
     * @see android.view.ViewGroup#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
        if (touchDisabled) {
            // Returning false leaves touches with the children instead of starting a scroll here.
            return false;
        } else {
            return super.onInterceptTouchEvent(ev);
        }
    }

    /**
     *
     * @see android.view.View#onScrollChanged(int, int, int, int)
     */
    @Override
    public void onScrollChanged(final int l, final int t, final int oldl, final int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

        if (scrollListener != null) {
            scrollListener.onScrolled(l, t, oldl, oldt);
        }

        // a fling counts as settled once the scroll delta is small or an edge is reached
        if (flinging && (Math.abs(t - oldt) < 2 || isAtBottom(0) || t == 0)) {
            if (scrollListener != null) {
                scrollListener.onScrollSettled(this);
            }
            flinging = false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
        case MotionEvent.ACTION_DOWN:
            if (touchDisabled) {
                // Rejecting ACTION_DOWN means this view gets no later events of that gesture.
                // Other actions still go to ScrollView.
                return false;
            }
            return super.onTouchEvent(event);
        default:
            return super.onTouchEvent(event);
        }
    }

    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        // Keeps touch blocking in step with the enabled state.
        touchDisabled = !enabled;
    }

    public void setOnScrollChangedListener(final ScrollListener listener) {
        // Replaces any earlier listener. Passing null stops the callbacks.
        scrollListener = listener;
    }
}
