/*
 * An ImageView that sizes itself so the drawable fills the offered width at its own aspect ratio.
 * onMeasure always takes the width from the width spec. With a drawable, it derives the height
 * from that width and the drawable's intrinsic size. Without one, it takes the height spec's size
 * as it is.
 */
package de.fraunhofer.fokus.android.katwarn.ui.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {

    public AspectRatioImageView(Context context) {
        super(context);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final Drawable d = getDrawable();

        // Only the size part of each spec is read; the mode (exact, at most, unspecified) is never
        // consulted.
        final int widthSpecSize = View.MeasureSpec.getSize(widthMeasureSpec);
        final int heightSpecSize = View.MeasureSpec.getSize(heightMeasureSpec);

        int width = widthSpecSize;
        int height = heightSpecSize;
        if (d != null) {
            int intrinsicWidth = d.getIntrinsicWidth();
            int intrinsicHeight = d.getIntrinsicHeight();
            // our goal is to scale the image to fit into our target dimension taking into account
            // the image aspect ratio ( aspectRatio = intrinsicWidth / intrinsicHeight )
            width = widthSpecSize;
            // For example, a spec width of 300 and a 200 by 100 drawable give 300 * 100 / 200 =
            // 150. The integer division truncates, so a width of 301 also gives 150.
            height = width * intrinsicHeight / intrinsicWidth;
        }

        // finally we measure
        setMeasuredDimension(width, height);
    }
}
