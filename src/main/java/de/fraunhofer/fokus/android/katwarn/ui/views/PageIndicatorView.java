/*
 * A compound indicator inflated from view_page_indicator, holding a dot image and an animated
 * highlight drawn over it. An int state holds two bit flags: bit 0 selects the dot's image level,
 * and bit 1 shows or hides the highlight. indicatorType and reverse pick which level-list drawable
 * the dot uses. bindViews runs after inflation, and again from onFinishInflate, and re-applies the
 * stored state each time.
 */
package de.fraunhofer.fokus.android.katwarn.ui.views;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import de.telderio.app.resources.R;

public final class PageIndicatorView extends RelativeLayout {
	
	private static final String logTag = PageIndicatorView.class.getName();
	private ImageView dotView;
	private ImageView highlightView;
	private AnimationDrawable highlightAnimation;
	/**
	 * Bit flags: 0x0001 selects dot level 1, and 0x0002 shows the highlight.
	 */
	private int state = 0;
	private int indicatorType = 0;
	private boolean reverse = false;
	
	public PageIndicatorView(Context context) {
		super(context);
		inflateLayout(context);
	}
	
	public PageIndicatorView(Context context, int indicatorType, boolean reverse) {
		super(context);
		// Both fields are set before inflateLayout, because bindViews reads them to pick the dot
		// drawable.
		this.reverse = reverse;
		this.indicatorType = indicatorType;
		inflateLayout(context);
	}
	
	public PageIndicatorView(Context context, AttributeSet attrs) {
		super(context, attrs);
		inflateLayout(context);
	}
	
    /**
     * For example, state 3 gives level 1 with the highlight visible, and state 2 gives level 0
     * with the highlight visible. Showing the highlight does not start its animation; only
     * startAnimation does.
     */
    public final void setState( int state ) {
    	
    	this.state = state;
    	
        // Before the views are bound, the state is only stored; bindViews applies it later.
        if( this.dotView != null ) {

            if( ( state & 0x0001 ) != 0 ){
                dotView.setImageLevel( 1 );
            } else {
                dotView.setImageLevel( 0 ); 
            }
            
            if( ( state & 0x0002 ) != 0 ) {
            	this.highlightView.setVisibility( VISIBLE );
            } else {
            	// The animation is stopped before hiding, so it does not keep running while
            	// invisible.
            	this.highlightAnimation.stop();
            	this.highlightView.setVisibility( INVISIBLE );
            }
        }
    }
    
    public final void startAnimation() {
        this.highlightAnimation.start();
    }
    
    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        this.bindViews();
    }
    
    private void inflateLayout(Context context){
        View.inflate(context, R.layout.view_page_indicator, this);
        bindViews();
    }
    
    private void bindViews(){
        this.dotView = (ImageView) this.findViewById( R.id.page_indicator_dot );
        this.highlightView = (ImageView) this.findViewById( R.id.page_indicator_highlight );
        // The highlight's background must be an AnimationDrawable, or this cast fails.
        this.highlightAnimation = (AnimationDrawable) this.highlightView.getBackground();
        if(indicatorType == 1){
			dotView.setImageResource(R.drawable.page_indicator_topic_levels);
			// When reverse is set, the reverse drawable replaces the one set just above.
			if(reverse) dotView.setImageResource(R.drawable.page_indicator_topic_reverse_levels);
		}
		else{
			dotView.setImageResource(R.drawable.page_indicator_place_levels);
			if(reverse) dotView.setImageResource(R.drawable.page_indicator_place_reverse_levels);
		}
        this.setState( this.state );
    }
}
