/*
 * Guide page with an image, title, subtitle, description and an optional action button, inflated
 * from view_guide. The String fields hold the content, and refreshViews copies them into the child
 * views. onFinishInflate looks those views up and then runs a first refresh. A field changed later
 * needs another refreshViews call before it appears. The action button shows only when
 * actionTarget is set. A click finishes the hosting activity when the target is app:start.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.quadeza.telderio.R;

import app.alert.ResourceUtil;

import app.log.Log2;

public final class GuideView extends LinearLayout implements View.OnClickListener {

    public ImageView imageView;

    public TextView titleView;

    public TextView subtitleView;

    public TextView descriptionView;

    public Button actionButton;

    /**
     * Image resource name resolved through ResourceUtil. null keeps the current image.
     */
    public String iconName;

    public String title;

    public String subtitle;

    public String description;

    public String actionLabel;

    /**
     * When not null, the action button is shown. Only the value app:start does anything on click.
     */
    public String actionTarget;

    /**
     * Inflates the guide layout; the views are bound in onFinishInflate().
     */
    public GuideView(final Context context, final AttributeSet attrs) {
       super(context, attrs);

       inflate(context, R.layout.view_guide, this);
    }

    public final void refreshViews() {
        // All child views are set together in onFinishInflate, so a null imageView means none have
        // been found yet and nothing is updated.
        if (imageView != null) {
            Log2.root.debug("updating views");
            final Context context = getContext();
            if (iconName!=null) {
                imageView.setImageResource(ResourceUtil.getImageResourceId(context, iconName));
            }
            titleView.setText(title);
            subtitleView.setText(subtitle);
            descriptionView.setText(description);
            // Visibility follows actionTarget, not actionLabel, so a target with no label shows a
            // button with empty text.
            if (actionTarget!=null) {
                actionButton.setText(actionLabel);
                actionButton.setVisibility(View.VISIBLE);
                actionButton.setOnClickListener(this);
            } else {
                Log2.root.debug("no action defined, removing action button");
                // INVISIBLE keeps the button's space, so the layout does not shift.
                actionButton.setVisibility(View.INVISIBLE);
            }
        }
    }

    @Override
    public final void onClick(View v) {
        // Putting the constant first makes equals work when actionTarget is null. The context must
        // be an Activity here, or the cast below throws.
        if ("app:start".equals(actionTarget)) {
            Log2.root.debug("appStart");
            ((Activity)getContext()).finish();
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        Log2.root.verbose("onFinishInflate()");

        imageView = (ImageView)findViewById(R.id.guide_image);
        titleView = (TextView)findViewById(R.id.guide_title);
        subtitleView = (TextView)findViewById(R.id.guide_subtitle);
        descriptionView = (TextView)findViewById(R.id.guide_description);
        actionButton = (Button)findViewById(R.id.guide_action);

        // Fills the newly found views from whatever content the fields already hold.
        refreshViews();
    }

}
