/*
 * Shows a horizontal row of status indicator views supplied by a WarningAdapter, with the selected
 * item centred and the others packed to its left and right. onLayout creates and measures the
 * children once from the adapter, and wires each inner button's clicks back to this view. Clicking
 * an unselected item slides every child so that item reaches the centre; when the animation ends
 * the selection changes and layout runs again. Clicking the selected item reports an item click
 * instead. Adapter changes drop all children through AdapterObserver so the next layout rebuilds
 * them, and scrolling fades the unselected children.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewDebug;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;

import app.log.Log2;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;

import util.DensityUtils;

import telderio.ui.views.StatusIndicatorView;

import java.util.Arrays;

public final class StatusIndicatorGridView extends AdapterView<Adapter> implements
	View.OnClickListener
{
	/**
	 * One slot per adapter position, reallocated whenever the adapter is set or its data changes,
	 * holding the fade animation last returned for that child during scrolling.
	 */
	public Animation[]		animations	= null;

	public WarningAdapter	adapter;

	/**
	 * Scroll offset subtracted from both the new and old vertical scroll values before they are
	 * passed to the fade, so the fade is measured from this point.
	 */
	public int				baseScroll	= 0;

	/**
	 * Kept as a single instance so the same observer can be unregistered from the previous adapter
	 * in setAdapter.
	 */
	public final AdapterObserver dataSetObserver	= new AdapterObserver();

	public StatusIndicatorGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
			ViewGroup.LayoutParams.MATCH_PARENT));
		// Installs a default adapter, so adapter is non-null after construction unless
		// setAdapter(null) is called later.
		setAdapter(new WarningAdapter());
	}
	
	@Override
	public Adapter getAdapter()
	{
		return adapter;
	}

	/**
	 * Every listener receives the clicked position, not its own child's index. The first animation
	 * to end therefore switches the selection, and the later ones find it already set. The
	 * children are moved only visually until the relayout after the selection change.
	 */
	private void setSelectionAnimated(final int position)
	{

		int size = getChildCount();
		final AnimationSet[] animationList = new AnimationSet[size];

		final int parentWidth = getWidth();
		final int parentHeight = getHeight();

		final View clickedView = getChildAt(position);
		final int currentLeft = clickedView.getLeft();
		final int currentCenter = currentLeft + clickedView.getMeasuredWidth() / 2;
		// horizontal offset that moves the clicked item into the center
		int animateX = getWidth() / 2 - currentCenter;

		for (int i = 0; i < size; i++)
		{

			final View view = getChildAt(i);
			final int currentX = view.getLeft();
			final int measuredWidth = view.getMeasuredWidth();
			final int measuredHeight = view.getMeasuredHeight();

			final View animatedChild = getChildAt(i);
			final int currentY = animatedChild.getTop();
			final AnimationSet animation = new AnimationSet(true);
			final TranslateAnimation translate = new TranslateAnimation(0, animateX, 0, 0);
			translate.initialize(measuredWidth, measuredHeight, parentWidth, parentHeight);
			translate.setDuration(500);
			animation.addAnimation(translate);
			animation.setInterpolator(new OvershootInterpolator());
			animation.setFillEnabled(true);
			animation.setAnimationListener(new ItemAnimationListener(animatedChild, position));

			animationList[i] = animation;
		}

		// The animations are all built before any is started, so they start together.
		for (int i = 0; i < size; i++)
		{
			getChildAt(i).startAnimation(animationList[i]);
		}
	}

	@Override
	@ViewDebug.CapturedViewProperty
	public int getSelectedItemPosition()
	{
		return adapter.selectedPosition;
	}

	@Override
	public View getSelectedView()
	{
		return getChildAt(adapter.selectedPosition);
	}

	@Override
	public final void onClick(View view)
	{
		// Reads the tag set on the inner button during onLayout; clicks only arrive from those
		// buttons.
		final int position = (Integer) view.getTag(R.id.tagkey_position);
		Log2.root.debug("onClick " + position);
		if (position != adapter.selectedPosition)
		{
			setSelectionAnimated(position);
		}
		else
		{
			performItemClick(view, position, adapter.getItemId(position));
		}
	}

	@Override
	public final void onFinishInflate()
	{
		super.onFinishInflate();
		Log2.root.verbose("onFinishInflate()");
	}

	@Override
	public final void onLayout(boolean changed, int l, int t, int r, int b)
	{
		super.onLayout(changed, l, t, r, b);
		Log2.root.verbose("onLayout( " + changed + ", " + l + ", " + t + ", " + r + ", " + b + " )");

		if (adapter == null)
		{
			return;
		}

		// Create and measure the child views once
		if (getChildCount() == 0)
		{
			final int count = adapter.getCount();
			View child = null;
			ViewGroup.LayoutParams params = null;
			for (int i = 0; i < count; i++)
			{
				// The previous child is passed as convertView, but WarningAdapter ignores it and
				// returns its cached view for the position.
				child = adapter.getView(i, child, StatusIndicatorGridView.this);
				params = child.getLayoutParams();
				if (params == null)
				{
					params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				}
				View inflatedChild = child;
				addViewInLayout(inflatedChild, -1, params, true);

				final int itemHeight = getResources().getDimensionPixelSize(
					R.dimen.status_indicator_size);

				Log2.root.debug("itemHeight = " + itemHeight);
				Log2.root.debug("itemHeight = " + itemHeight);

				// OR-ing EXACTLY with the size forms the same spec as MeasureSpec.makeMeasureSpec,
				// forcing a square of status_indicator_size pixels in both directions.
				child.measure(MeasureSpec.EXACTLY | itemHeight, MeasureSpec.EXACTLY | itemHeight);

				// tag the button with its position so clicks can be mapped back
				final ImageButton actualChild = (ImageButton)child.findViewById(R.id.button);
				actualChild.setOnClickListener(this);
				actualChild.setTag(R.id.tagkey_position, Integer.valueOf(i));
				// The button and its container are tagged with each other, so code holding either
				// one can reach the other.
				actualChild.setTag(R.id.tagkey_parent, child);
				child.setTag(R.id.tagkey_button, actualChild);
			}
		}

		final int defaultSpacing = DensityUtils.dpToPx(getContext(), 10);

		// Layout selected view in its parent's frame center
		final int rootLayoutHeight = getHeight();
		final int rootLayoutWidth = getWidth();

		// Before the first real sizing, the width or height is still 0, so positioning waits for a
		// later layout pass.
		if (rootLayoutWidth == 0 || rootLayoutHeight == 0)
			return;

		int itemCount = getChildCount();

		if (itemCount > 0)
		{

			// selectedPosition starts at -1, and getChildAt returns null for an index out of
			// range, so nothing is positioned until setWarnings sets the selection to 0.
			View selectedView = getChildAt(adapter.selectedPosition);

			if (selectedView != null)
			{
				int itemWidth = selectedView.getMeasuredWidth();
				int itemHeight = selectedView.getMeasuredHeight();

				Log2.root.verbose("dimensions " + itemWidth + ", " + itemHeight);
				// Example: width 1080, item width 100 and 30 px spacing put the selected item at
				// 490..590. The next item to the right starts at 620, and the first item to the
				// left spans 360..460.
				final int top = (rootLayoutHeight - itemHeight) / 2;
				final int selectedItemLeft = (rootLayoutWidth - itemWidth) / 2;
				final int selectedItemRightEdge = selectedItemLeft + itemWidth;
				final int selectedItemRightEdgeWithMargin = selectedItemRightEdge + defaultSpacing;
				final int selectedItemLeftEdgeWithMargin = selectedItemLeft - defaultSpacing;
				Log2.root.verbose("positioning selected child at " + selectedItemLeft
					+ " width = " + itemWidth);

				selectedView.layout(selectedItemLeft, top, selectedItemRightEdge, top + itemHeight);

				int currentLeft = selectedItemRightEdgeWithMargin;

				// items after the selected one go to its right
				for (int i = adapter.selectedPosition + 1; i < itemCount; i++)
				{

					final View currentView = getChildAt(i);

					itemWidth = currentView.getMeasuredWidth();
					itemHeight = currentView.getMeasuredHeight();

					int currentTop = (rootLayoutHeight - itemHeight) / 2;

					Log2.root.verbose("positioning child at " + selectedItemLeft
						+ " width = " + itemWidth);
					currentView.layout(currentLeft, currentTop, currentLeft + itemWidth, currentTop
						+ itemHeight);

					currentLeft += itemWidth + defaultSpacing;
				}

				currentLeft = selectedItemLeftEdgeWithMargin;

				// items before the selected one go to its left
				for (int i = adapter.selectedPosition - 1; i >= 0; i--)
				{

					final View currentView = getChildAt(i);

					itemWidth = currentView.getMeasuredWidth();
					itemHeight = currentView.getMeasuredHeight();

					int currentTop = (rootLayoutHeight - itemHeight) / 2;

					Log2.root.verbose("positioning child at " + selectedItemLeft
						+ " width = " + itemWidth);
					currentView.layout(currentLeft - itemWidth, currentTop, currentLeft, currentTop
						+ itemHeight);

					currentLeft -= itemWidth + defaultSpacing;
				}
			}
		}

	}

	@Override
	public final void onScrollChanged(int l, int t, int oldl, int oldt)
	{
		Log2.root.verbose("scrollChanged to " + l + ", " + t + " from " + oldl + ", " + oldt);
		// Relies on animations being non-null with one slot per position, which setAdapter and the
		// observer keep in step with getCount. Children not yet created are skipped by the null
		// check.
		for (int i = 0; i < animations.length; i++)
		{
			final View view = getChildAt(i);
			if (view != null && i != adapter.selectedPosition)
			{
				animations[i] = AlertDetailFragment.animateAlpha(t - baseScroll, oldt - baseScroll, 100,
					view, animations[i]);
			}
		}
	}

	@Override
	public void setAdapter(Adapter adapter)
	{

		if (this.adapter != null)
		{
			this.adapter.unregisterDataSetObserver(dataSetObserver);
		}

		// Any adapter that is not a WarningAdapter fails here with a ClassCastException.
		this.adapter = (WarningAdapter) adapter;

		if (adapter != null)
		{
			adapter.registerDataSetObserver(dataSetObserver);
		}

		// Dropping the children makes the next onLayout recreate them from the new adapter.
		removeAllViewsInLayout();
		requestLayout();

		if (adapter != null)
		{
			animations = new Animation[adapter.getCount()];
		}
		else
		{
			animations = null;
		}
	}

	/**
	 * Only stores the position and notifies the listener; the actual repositioning comes from the
	 * requestLayout in ItemAnimationListener.
	 */
	@Override
	public void setSelection(int position)
	{
		adapter.selectedPosition = position;
		final OnItemSelectedListener listen = getOnItemSelectedListener();
		if (listen != null)
		{
			listen.onItemSelected(this, null, position, adapter.getItemId(position));
		}
	}

	public void setBaseScroll(final int baseScroll)
	{
		this.baseScroll = baseScroll;
	}

	/**
	 * 
	 * adapter for status indicators, caches the created view for each position
	 * 
	 */
	public static final class WarningAdapter extends BaseAdapter
	{
		/**
		 * Starts with one slot because getCount reports one placeholder item when there are no
		 * warnings.
		 */
		public StatusIndicatorView[]	itemViews			= new StatusIndicatorView[1];

		public Alert[]				warnings			= null;

		public int                     selectedPosition     = -1;

		public boolean					serviceAvailable	= true;

		public boolean					active				= false;

		public WarningAdapter()
		{
			super();
		}

		public final void setWarnings(final Alert[] warnings)
		{
			Log2.root.debug("Adapter.setWarnings "
				+ (warnings != null ? (Object) Integer.valueOf(warnings.length) : "null"));
			// Arrays.equals compares element by element, so an array with equal contents, or null
			// again, keeps the cached views and the current selection.
			if (Arrays.equals(this.warnings, warnings))
			{
				return;
			}
			this.warnings = warnings;
			// The cache is resized to match getCount, so empty or null warnings still leave one
			// slot for the placeholder item.
			this.itemViews = new StatusIndicatorView[warnings != null && warnings.length > 0 ? warnings.length : 1];
			this.selectedPosition = 0;

			this.notifyDataSetChanged();
		}

		@Override
		public final int getCount()
		{
			// Null or empty warnings still yield one item, so the row always shows at least one
			// indicator.
			final int count = warnings != null && warnings.length > 0 ? warnings.length : 1;
			Log2.root.debug("Adapter.getCount: returning " + count);
			return count;
		}

		@Override
		public final Object getItem(int position)
		{
			Log2.root.debug("Adapter.getItem( " + position + " )");
			final Alert item;
			if (warnings != null && warnings.length > 0)
			{
				Log2.root.debug("Adapter.getItem: returning " + warnings[position]);
				item = warnings[position];
			}
			else
			{
				Log2.root.debug("Adapter.getItem: returning null");
				item = null;
			}
			return item;
		}

		@Override
		public final long getItemId(int position)
		{
			Log2.root.debug("Adapter.getItemId( " + position + " )");
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent)
		{
			Log2.root.debug("Adapter.getView( " + position + " )");
			// The view for a position is built only once and reused afterwards. Flag changes made
			// later do not reach it unless setWarnings replaces the cache.
			if (itemViews[position] == null)
			{
				final StatusIndicatorView itemView = new StatusIndicatorView(parent.getContext());
				// With null warnings, setWarning is never called. With an empty array, it is
				// called with null for the placeholder item.
				if (warnings != null )
				{
					if(warnings.length > 0)
					{
						itemView.setWarning(warnings[position]);
					}
					else
					{
						itemView.setWarning(null);
					}
				}
				itemView.setServiceAvailable(serviceAvailable);
				itemView.setActive(active);
				itemView.setEnabled(active);
				itemViews[position] = itemView;
			}
			Log2.root.debug("Adapter.getView returning " + itemViews[position]);
			return itemViews[position];
		}
	}

	/**
	 * Both callbacks do the same thing: they drop all children and resize the animations array to
	 * the adapter's count, so the next layout rebuilds the row from the adapter.
	 */
	public final class AdapterObserver extends DataSetObserver
	{
		public AdapterObserver()
		{
			super();
		}

		@Override
		public final void onChanged()
		{
			Log2.root.debug("Observer.onChanged");
			removeAllViewsInLayout();
			requestLayout();
			if (adapter != null)
			{
				animations = new Animation[adapter.getCount()];
			}
			else
			{
				animations = null;
			}
			super.onChanged();
		}

		@Override
		public final void onInvalidated()
		{
			Log2.root.debug("Observer.onInvalidated");
			removeAllViewsInLayout();
			requestLayout();
			if (adapter != null)
			{
				animations = new Animation[adapter.getCount()];
			}
			else
			{
				animations = null;
			}
			super.onInvalidated();
		}
	}

	public final class ItemAnimationListener implements Animation.AnimationListener
	{
		public final View	view;
		public final int		position;

		public ItemAnimationListener(final View animatedChild, final int position)
		{
			this.view = animatedChild;
			this.position = position;
		}

		@Override
		public final void onAnimationEnd(final Animation animation)
		{
			// Compared first so that, among the listeners for one click, only the first to finish
			// changes the selection and notifies the listener.
			final int pos = StatusIndicatorGridView.this.getSelectedItemPosition();
			if (pos != this.position)
			{
				StatusIndicatorGridView.this.setSelection(this.position);
			}
			// Clearing the animation and then requesting layout moves the child to its real
			// position around the new selection.
			this.view.clearAnimation();
			this.view.requestLayout();
		}

		@Override
		public final void onAnimationRepeat(Animation animation)
		{
		}

		@Override
		public final void onAnimationStart(Animation animation)
		{
		}
	}
}
