/*
 * Compound context-menu row made of an icon, a label and a sublabel, inflated from
 * view_context_menu into this RelativeLayout. The child views are looked up in the constructor
 * when not in the layout editor, and again in onFinishInflate. bindContent fills the icon and the
 * label from resource ids. setSublabel shows text in the sublabel and hides the icon, so the row
 * shows either an icon or a sublabel.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.log.Log2;

import de.quadeza.telderio.R;

public final class ContextMenuView extends RelativeLayout {

    public ImageView iconView;

    public TextView labelView;

    public TextView sublabelView;

    public ContextMenuView(final Context context, final AttributeSet attrs) {
        super(context, attrs);

       // Inflating with this view as the root attaches the layout's children directly to this
       // view, so findViews can reach them with findViewById.
       inflate(context, R.layout.view_context_menu, this);

        // isInEditMode is true in a layout editor preview, and the lookup is skipped there.
        if (!isInEditMode()) {
            findViews();
        }
    }

    public final void findViews() {
        iconView = (ImageView) findViewById(R.id.icon);
        labelView = (TextView) findViewById(R.id.label);
        sublabelView = (TextView) findViewById(R.id.sublabel);
    }

    // -1 leaves the icon or the label unchanged
    public final void bindContent(int icon, int text) {
        if (icon != -1) {
            iconView.setImageResource(icon);
            iconView.setVisibility(VISIBLE);
        }
        if (text != -1) {
            labelView.setText(text);
            // INVISIBLE keeps the sublabel's space in the layout, unlike GONE.
            sublabelView.setVisibility(INVISIBLE);
        }
    }

    @Override
    public final void onFinishInflate() {
        super.onFinishInflate();
        Log2.root.verbose("onFinishInflate()");
        findViews();
    }

    public void setLabel(final CharSequence text) {
        // labelView stays null until findViews has run, so a call made before then is dropped.
        if (labelView != null) {
            labelView.setText(text);
        }
    }

    public void setSublabel(final CharSequence text) {
        sublabelView.setText(text);
        // The icon and the sublabel switch visibility together, so only one of them shows.
        iconView.setVisibility(INVISIBLE);
        sublabelView.setVisibility(VISIBLE);
    }
}
