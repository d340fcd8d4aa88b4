/*
 * Row of page indicator dots built as an AdapterView. DotAdapter keeps one state int per dot,
 * added in runs by addDots. It creates each PageIndicatorView the first time it is asked for and
 * caches it, so later getView calls for that position return the same view. onLayout adds and
 * measures the adapter's dots once, while the view has no children, and positionItems then centres
 * them. setSelection moves the selected bit from the old dot to the new one and restarts every
 * dot's highlight animation. It fetches dots through getView, so it depends on the adapter
 * returning the views it laid out, as DotAdapter does.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import app.log.Log2;

import util.DensityUtils;

import telderio.ui.views.PageIndicatorView;

import java.util.ArrayList;

public final class PageIndicatorGridView extends AdapterView<Adapter> implements
        View.OnClickListener {

    /**
     * Set through setAdapter. While it is null, layout adds no dots and setSelection only records
     * the position and clears the old dot's bit.
     */
    public Adapter adapter;

    /**
     * The dot that currently has bit 1 set, also returned by getSelectedView. null when nothing is
     * selected.
     */
    public PageIndicatorView selectedDot = null;

    /**
     * -1 means no selection. Any negative value passed to setSelection deselects.
     */
    public int selectedPosition = -1;

    public boolean reverse = false;

    public final class DotAdapter extends BaseAdapter {

        /**
         * Cache of created dot views, indexed by position.
         */
        public View[] dots;

        public int dotCount;

        /**
         * One state per dot, in order, given to each dot's constructor.
         */
        public final ArrayList<Integer> dotValues;

        public DotAdapter() {
            this.dots = new View[3];
            this.dotCount = 0;
            this.dotValues = new ArrayList<Integer>();
        }

        /**
         * Appends amount dots that share one state, then swaps the cache for an empty array of the
         * new size, so every dot view is created again on its next getView. Example: addDots(0,2)
         * then addDots(1,3) gives states 0,0,1,1,1 and five empty slots.
         */
        public final void addDots(final int state, final int amount) {
            int i = 0;
            for (i=0; i<amount; i++) {
                dotValues.add(state);
            }
            dotCount += amount;
            dots = new View[dotCount];
            notifyDataSetChanged();
        }

        /**
         *
         * @see android.widget.Adapter#getCount()
         */
        public final int getCount() {
            Log2.root.debug("getCount: " + dotCount);
            return dotCount;
        }

        /**
         *
         * @see android.widget.Adapter#getItem(int)
         */
        public final Object getItem(final int position) {
            Log2.root.debug("getItem( "+position+" )");
            // Dots carry no item data. Only the position and its state matter.
            return "";
        }

        /**
         *
         * @see android.widget.Adapter#getItemId(int)
         */
        public final long getItemId(final int position) {
            Log2.root.debug("getItemId( "+position+" )");
            return position;
        }

        /**
         *
         * @see android.widget.Adapter#getView(int, android.view.View,
         *      android.view.ViewGroup)
         */
        public final View getView(final int position, final View convertView, final ViewGroup parent) {
            Log2.root.debug("getView( "+position+" )");
            // convertView is ignored. The cached view for this position is returned, so each dot
            // has exactly one instance.
            View dot = dots[position];

            if (dot == null) {
                final int dotValue = dotValues.get(position);
                // reverse is read from the outer view each time a dot is created.
                dot = new PageIndicatorView(parent.getContext(), dotValue, reverse);
                dots[position]=dot;
            }
            return dot;
        }
    }

    public PageIndicatorGridView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final String ns = "http://schemas.telderio.de/apk/res/android";
        // Read straight from the AttributeSet by namespace and name, defaulting to false.
        reverse = attrs.getAttributeBooleanValue(ns, "reverse", false);
        Log2.root.verbose("get style attribute " + reverse);
    }

    /**
     *
     * @see android.widget.AdapterView#onLayout(boolean, int, int, int, int)
     */
    @Override
    public void onLayout(final boolean changed, final int l, final int t, final int r, final int b) {
        super.onLayout(changed, l, t, r, b);
        Log2.root.verbose("onLayout()");

        if (adapter == null) {
            return;
        }

        // Children are built only on the first layout after setAdapter clears them. Later layouts
        // only reposition them.
        if (getChildCount() == 0) {
            /* instantiate dots */
            final int dotCount = adapter.getCount();
            View dot = null;

            for (int i=0; i<dotCount; i++) {
                // The previous dot goes in as convertView, which DotAdapter ignores.
                dot = adapter.getView(i, dot, this);

                ViewGroup.LayoutParams lp = dot.getLayoutParams();

                if (lp == null) {
                    lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                }

                // addViewInLayout adds the child without asking for a new layout pass, which
                // matters because this runs inside onLayout.
                addViewInLayout(dot, -1, lp, true);
                // Each dot is measured at exactly 16 dp square, the size that positionItems
                // assumes when it adds up widths.
                final int wm = MeasureSpec.makeMeasureSpec(
                        DensityUtils.dpToPx(getContext(), 16),
                        MeasureSpec.EXACTLY);
                dot.measure(wm, wm);
            }
        }

        positionItems();
    }

    @Override
    public void setAdapter(final Adapter adapter) {
        this.adapter = adapter;
        // Removing the old children makes the next onLayout rebuild the dots from the new adapter.
        removeAllViewsInLayout();
        requestLayout();
    }

    @Override
    public void setSelection(final int position) {
        Log2.root.verbose("setSelection: " + position);

        selectedPosition = position;

        // The old dot loses bit 1 before the new one gets it, so at most one dot is marked; the
        // highlight bit 2 stays.
        if (selectedDot != null) {
            Log2.root.verbose("setSelection: resetting previous dot");
            selectedDot.setState(selectedDot.state & ~1);
        }

        if (adapter != null) {
            if (selectedPosition >= 0) {
                // The cast assumes the adapter returns PageIndicatorView instances.
                selectedDot = (PageIndicatorView)adapter.getView(selectedPosition, null, this);
                Log2.root.verbose("setSelection: setting current dot: " + selectedDot);
                selectedDot.setState(selectedDot.state | 1);
            } else {
                Log2.root.verbose("setSelection: deselecting");
                selectedDot = null;
            }

            // The animation restarts on every dot, not just on the two whose state changed.
            for (int i=0; i<adapter.getCount(); i++) {
                ((PageIndicatorView)adapter.getView(i,null,this)).highlightAnimation.start();
            }
        }
    }

    // centres the dots horizontally and vertically
    private void positionItems() {
        int dotCount = getChildCount();
        int dotsWidthDp = 16;

        if (dotCount > 1) {
            // Total width is 16 dp per dot plus 2 dp between dots. Four dots give 4*16 + 3*2 = 70
            // dp, and a single dot or none keeps 16 dp.
            dotsWidthDp = ((dotCount*16) + ((dotCount-1)*2));
        }

        final int spaceBetween = DensityUtils.dpToPx(getContext(),2);
        final int dotsWidth = DensityUtils.dpToPx(getContext(), dotsWidthDp);

        final int height = getHeight();
        final int width = getWidth();
        Log2.root.verbose("positionItems: parent" + "width " + width
                + " width = " + dotsWidth);

        // Left edge of the first dot, which centres the block. If the dots are wider than the
        // view, x is negative and the row spills past both sides equally.
        int x = (width - dotsWidth)/2;

        for (int i=0; i<dotCount; i++) {
            final View child = getChildAt(i);
            final int childWidth = child.getMeasuredWidth();
            final int childHeight = child.getMeasuredHeight();

            // Each dot is centred vertically on its own measured height.
            final int y = (height - childHeight)/2;

            Log2.root.verbose("positionItems: positioning dot at " + x
                    + " width = " + childWidth);

            child.layout(x, y, x+childWidth, y+childHeight);

            // Steps by the measured width plus 2 dp, which matches the total above when every dot
            // measures 16 dp.
            x += childWidth + spaceBetween;
        }
    }

    /**
     *
     * @see android.view.View.OnClickListener#onClick(android.view.View)
     */
    @Override
    public void onClick(final View v) {
        return;
    }

    @Override
    public Adapter getAdapter() {
        return adapter;
    }

    @Override
    public View getSelectedView() {
        // Returns the dot marked by setSelection, or null.
        return selectedDot;
    }
}
