/*
 * ViewPager that keeps its own list of page change listeners and whose swiping can be turned off.
 * addOnPageChangeListener only adds to pageListeners, and the superclass keeps only the forwarder
 * registered in the constructor. setPagingEnabled stores a flag that canScroll reads while a drag
 * is being decided.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.viewpager.widget.ViewPager;

import app.log.Log2;

import telderio.ui.views.PageChangeForwarder;

import java.util.ArrayList;

public final class ExtViewPager extends ViewPager {

    public final ArrayList<OnPageChangeListener> pageListeners = new ArrayList<OnPageChangeListener>();

    public boolean pagingEnabled = true;

    public ExtViewPager(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        // The forwarder is the one listener the superclass knows; it fans out to pageListeners.
        super.addOnPageChangeListener(new PageChangeForwarder(this));
    }

    public void setPagingEnabled(final boolean pagingEnabled) {
        Log2.root.debug("setPagingEnabled " + pagingEnabled);
        this.pagingEnabled = pagingEnabled;
    }

    @Override
    public void addOnPageChangeListener(OnPageChangeListener listener) {
        // Duplicates are kept, so a listener added twice is stored twice.
        pageListeners.add(listener);
    }

    @Override
    public boolean canScroll(final View v, final boolean checkV, final int dx,
            final int x, final int y) {
        // ViewPager asks canScroll whether a child can scroll by dx. Answering true for every view
        // while paging is off leaves the drag to the children. Answering false while paging is on
        // lets the pager take swipes even over scrollable children.
        return !pagingEnabled;
    }
}
