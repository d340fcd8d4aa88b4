/*
 * Splash screen fragment implementing SplashView. onCreateView inflates the layout and keeps its
 * title, image, label and progress views. It shows the title either as the image resource named
 * app_title_image or, if that can't be loaded, as styled text. setLabelText and hideProgress use
 * the kept views, so they work only after onCreateView.
 */
package telderio.ui.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.alert.ResourceUtil;

import de.quadeza.telderio.R;

import splash.SplashView;

public final class SplashFragment extends Fragment implements SplashView {
	public SplashFragment() { }

    public TextView titleView;
    public ImageView titleImage;
    public TextView labelView;
    public ProgressBar progressBar;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.view_splash, container, false);

        this.titleView = (TextView)rootView.findViewById(R.id.splash_title);
        this.titleImage = (ImageView)rootView.findViewById(R.id.splash_title_image);
        this.labelView = (TextView)rootView.findViewById(R.id.splash_label);
        this.progressBar = (ProgressBar)rootView.findViewById(R.id.splash_progress);

        Drawable imageDrawable = null;
        // If getDrawable throws NotFoundException, imageDrawable stays null and the text title is
        // used instead.
        try {
            int id = ResourceUtil.getImageResourceId(getContext(), "app_title_image");
            imageDrawable = getResources().getDrawable(id);
        } catch (Resources.NotFoundException ignored) {
        }

        if (imageDrawable != null) {
            this.titleImage.setImageDrawable(imageDrawable);
        } else {
            String labelPrefix = getResources().getString(R.string.app_label_prefix);
            String labelSuffix = getResources().getString(R.string.app_label_suffix);
            String label = labelPrefix + labelSuffix;

            // The first style covers the prefix and the second the suffix. With a 3-character
            // prefix and a 4-character suffix, kat25 spans 0 to 3 and warn25 spans 3 to 7.
            SpannableString titleLabel = new SpannableString(label);
            Context context = getContext();
            titleLabel.setSpan(new TextAppearanceSpan(context, R.style.kat25), 0, labelPrefix.length(), 0x21);
            titleLabel.setSpan(new TextAppearanceSpan(context, R.style.warn25), labelPrefix.length(),
                    titleLabel.length(), 0x21);

            titleView.setText(titleLabel, TextView.BufferType.SPANNABLE);
            // Unit 2 is scaled pixels, so the title is 50sp.
            titleView.setTextSize(2, 50);
        }

        return rootView;
    }

    @Override
    public final void setLabelText(int text) {
        this.labelView.setText(text);
    }

    @Override
    public final void hideProgress() {
        // INVISIBLE keeps the bar's space in the layout.
        this.progressBar.setVisibility(View.INVISIBLE);
    }
}
