/*
 * A splash layout whose title text is built from the label_telderio string resource. The first
 * three characters are styled with kat25 and characters 3 to 6 with warn25. bindTitle runs after
 * inflating in the constructor, and again from onFinishInflate when the view comes from XML.
 */
package de.fraunhofer.fokus.android.katwarn.ui.views;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.telderio.app.resources.R;

/**
 *
 * Splash screen view.
 *
 */
public final class SplashView extends LinearLayout {

    private static final String logTag = SplashView.class.getName();

    private TextView titleView;

    public SplashView(Context context) {
        super(context);
        View.inflate(context, R.layout.view_splash, this);
        this.bindTitle();
    }

    @Override
    protected final void onFinishInflate() {
        super.onFinishInflate();
        this.bindTitle();
    }

    private void bindTitle() {
        this.titleView = (TextView) this.findViewById(R.id.splash_title);
        // SPANNABLE stores the text as a Spannable, so the spans stay attached and can be edited
        // later.
        this.titleView.setText(this.getTitle(), TextView.BufferType.SPANNABLE);
        // The size is given in scaled pixels, so it follows the user's font scale.
        this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 50.0F);
    }

    private CharSequence getTitle() {
        final SpannableString title = new SpannableString(getResources().getString(R.string.label_telderio));
        Context ctx= getContext();

        // setSpan throws if the string is shorter than 7 characters, because the second span ends
        // at index 7.
        title.setSpan(new TextAppearanceSpan(ctx, R.style.kat25), 0, 3, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        title.setSpan(new TextAppearanceSpan(ctx, R.style.warn25), 3, 7, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return title;
    }

}
