/*
 * One page-indicator dot. It inflates its layout and picks an image by indicator type (places or
 * topics) and the reversed flag. State bits then pick the image level and show or hide a highlight
 * view whose background is an animation. The constructor and onFinishInflate both run
 * updateIndicatorImages, which looks up the views and then reapplies the stored state.
 */
package telderio.ui.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import app.log.Log2;

import de.quadeza.telderio.R;

public final class PageIndicatorView extends RelativeLayout {
	static final int INDICATOR_PLACES = 0;
	static final int INDICATOR_TOPICS = 1;

    static final int NORMAL = 0;
    static final int FIRST = 1;
    static final int LAST = 2;

    public int indicatorType = INDICATOR_PLACES;
    public int state = NORMAL;
    public boolean reversed = false;

	public ImageView dotView;
	public ImageView highlightView;
	public AnimationDrawable highlightAnimation;

    public PageIndicatorView(Context context, int indicatorType, boolean isTopicLeft) {
        super(context);

        this.reversed = isTopicLeft;
        this.indicatorType = indicatorType;

        inflate(context, R.layout.view_page_indicator, this);
        updateIndicatorImages();
    }

    public final void updateIndicatorImages() {

    	this.dotView = (ImageView)findViewById(R.id.page_indicator_dot);
        this.highlightView  = (ImageView)findViewById(R.id.page_indicator_highlight);

        // The highlight view's background has to be an AnimationDrawable, or this cast throws.
        this.highlightAnimation = (AnimationDrawable) this.highlightView.getBackground();

        if (indicatorType == INDICATOR_TOPICS) {
        	this.dotView.setImageResource(R.drawable.page_indicator_topic_levels);
            // A reversed indicator replaces the image just set with its reverse variant.
            if(reversed) {
                this.dotView.setImageResource(R.drawable.page_indicator_topic_reverse_levels);
            }
        } else {
        	this.dotView.setImageResource(R.drawable.page_indicator_place_levels);
            if(reversed) {
                this.dotView.setImageResource(R.drawable.page_indicator_place_reverse_levels);
            }
        }

        setState(state);
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();

        updateIndicatorImages();
    }

    /**
     * state holds bit flags. FIRST (1) selects image level 1, otherwise level 0. LAST (2) shows
     * the highlight, otherwise its animation is stopped and the view hidden. A state of 3 does
     * both, and NORMAL (0) gives level 0 with no highlight. Showing the highlight does not start
     * its animation.
     */
    public void setState(int state) {
        Log2.root.debug("setting state");

        // Stored before the null check, so a state set before the views are found is applied later
        // by updateIndicatorImages.
        this.state = state;

        if (this.dotView == null) {
            return;
        }

        Log2.root.debug("setting state actually");
        if ((state & FIRST) != 0) {
            this.dotView.setImageLevel(0x01);
        } else {
            this.dotView.setImageLevel(0x00);
        }

        if ((state & LAST) != 0) {
            Log2.root.debug("highlighting");
            this.highlightView.setVisibility(View.VISIBLE);
        } else {
            Log2.root.debug("dehighlighting");

            this.highlightAnimation.stop();
            this.highlightView.setVisibility(View.INVISIBLE);
        }
    }
}
