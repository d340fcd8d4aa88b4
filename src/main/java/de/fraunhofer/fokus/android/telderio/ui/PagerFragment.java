package de.fraunhofer.fokus.android.telderio.ui;

import app.log.Log2;

import android.annotation.SuppressLint;
import android.content.res.TypedArray;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import de.fraunhofer.fokus.android.telderio.ui.views.ExtViewPager;
import de.fraunhofer.fokus.android.telderio.ui.views.PageIndicatorGridView;

/**
 * A base class for fragments shown in an {@link ExtViewPager}.
 */
public
abstract class PagerFragment extends
                             Fragment
		implements
		ViewPager.OnPageChangeListener
{
	public ExtViewPager pager;
	public PageIndicatorGridView pageIndicator;

	public
	void setParentPager( final
			ExtViewPager pager )
	{
		Log2.root.debug(
				"setting parent pager"
		);
		this.pager = pager;

		// A null pager is stored but not registered with anything.
		if ( null != pager )
		{
			pager.addOnPageChangeListener(
					this
			);
		}
	}

	/**
	 * Called by the pager and intentionally ignored.
	 */
	@Override
	public
	void onHiddenChanged( final
			boolean state )
	{
		// do nothing
	}

	// only logs the call
	void invalidate( )
	{
		Log2.root.debug(
				"invalidate"
		);
	}


	/**
	 * Returns how much of {@code view}'s height is actually visible if the given
	 * activity is used.
	 * <p>
	 *
	 * @param activity the activity which is showing {@code view}.
	 * @param view the view.
	 * @return the visible height of {@code view}; the action bar's height is subtracted if
	 * the action bar is not showing.
	 */
	@SuppressLint ( "InlinedApi" )
	public static
	int getVisibleHeight( final AppCompatActivity activity, final View view )
	{
		Log2.root.debug( "getVisibleHeight( " + activity + ", " + view + " )" );
		int
				result =
				view.getHeight( );

		// With a null activity, the raw view height is returned.
		if ( null != activity )
		{
			final ActionBar actionBar = activity.getSupportActionBar( );
			if ( null != actionBar && ! actionBar.isShowing( )  )
			{
				final TypedArray
						a =
						activity.getTheme( ).obtainStyledAttributes(
								new int[]{ android.R.attr.actionBarSize }
						);
				final
				int
						actionBarSize =
						(int) a.getDimension( 0, 0 );
				// The TypedArray must be recycled after reading so it can be reused.
				a.recycle( );
				Log2.root.debug(
						"action bar not showing, subtracting %s",
						actionBarSize
				);
				result -= actionBarSize;
			}
		}

		Log2.root.debug( "got view bounds %s", result );
		return result;
	}

}
