/*
 * Each of the three ViewPager callbacks is passed on with its arguments unchanged, in the
 * iteration order of pager.pageListeners. That collection is read anew on each event, so listeners
 * added later receive later events. An exception thrown by one listener keeps the rest from seeing
 * that event.
 */
package telderio.ui.views;

import androidx.viewpager.widget.ViewPager;

import de.fraunhofer.fokus.android.telderio.ui.views.ExtViewPager;

/**
 * Forwards page change events to every listener registered on the pager.
 */
public final class PageChangeForwarder implements ViewPager.OnPageChangeListener {
    public final ExtViewPager pager;

    public PageChangeForwarder(ExtViewPager pager) {
        this.pager = pager;
    }

    @Override
    public final void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        for (ViewPager.OnPageChangeListener listener : pager.pageListeners) {
            listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public final void onPageSelected(int position) {
       for (ViewPager.OnPageChangeListener listener : pager.pageListeners) {
            listener.onPageSelected(position);
        }
    }

    @Override
    public final void onPageScrollStateChanged(int state) {
        for(ViewPager.OnPageChangeListener listener : pager.pageListeners) {
            listener.onPageScrollStateChanged(state);
        }
    }
}
