package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.LevelListDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.log.Log2;

import de.quadeza.telderio.R;

/**
 * Shows an individual warn service with label and icon.
 */
public final class ServiceIndicatorView extends RelativeLayout {

  public TextView label;
  public ImageView image;
  public CharSequence labelText;
  /**
   * Value 1 selects the Telderio drawable and tag; any other value selects the DWD ones.
   */
  public int service = 1;
  public boolean enabled = true;

  public ServiceIndicatorView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    View.inflate(context, R.layout.view_service_indicator, this);
  }

  public final void refresh() {

    if (service == 1) {
      image.setImageResource(R.drawable.service_indicator_telderio);
    } else {
      image.setImageResource(R.drawable.service_indicator_dwd);
      // Non-Telderio indicators hide the label, and refresh never makes it visible again.
      label.setVisibility(INVISIBLE);
    }

    if (labelText != null) {
      setLabel(labelText);
    }

    // Re-applies the stored state to the newly set drawable.
    setEnabled(enabled);
  }

  @Override
  public final void onFinishInflate() {
    super.onFinishInflate();
    Log2.root.verbose("onFinishInflate()");

    label = (TextView) findViewById(R.id.label);
    image = (ImageView) findViewById(R.id.image);

    refresh();
  }

  @Override
  public final void onLayout(boolean changed, int left, int top, int right, int bottom) {
    super.onLayout(changed, left, top, right, bottom);

    if (changed) {
      // take care of label text sizes to scale with parent
      float parentHeight = getHeight();
      float parentWidth = getWidth();
      float parentRatio = getHeight() / (float) getWidth();

      float baseLabelSize = 0.11f;

      float labelOffsetRatio = 0.05f;
      // Requires the image drawable to be a LayerDrawable; setEnabled additionally needs a
      // LevelListDrawable background layer.
      LayerDrawable layerDrawable = (LayerDrawable) image.getDrawable();
      // check if top or bottom side of the icon will be shrunk
      Drawable currentLayer = layerDrawable.getCurrent();
      Rect iconBounds = currentLayer.getBounds();

      float iconRatio = iconBounds.height() / (float) iconBounds.width();

      int labelPadding = (int) (parentHeight * labelOffsetRatio);

      // A view relatively taller than the icon fits the icon to its width, and the leftover height
      // is split above and below. For example, at 100 px wide and 200 px high with a square icon,
      // the used height is 100, padding is 10 + 50 = 60, and the text size is 0.11 × 100 × 2 = 22
      // px.
      if (parentRatio > iconRatio) {
        // height actually used by the icon
        parentHeight = parentWidth * iconRatio;

        labelPadding += Math.round((getHeight() - parentHeight) / 2.0f);
      }

      // font size
      float scale = 2.0f;

      label.setPadding(0, labelPadding - 2, 0, 0);
      label.setTextSize(TypedValue.COMPLEX_UNIT_PX, baseLabelSize * parentHeight * scale);

    }
  }

  @Override
  public void setEnabled(boolean b) {
    enabled = b;
    if (image != null) {
      Log2.root.debug("setEnabled: " + image.getDrawable());

      Drawable drawable =
          ((LevelListDrawable) ((LayerDrawable) image.getDrawable())
              .findDrawableByLayerId(R.id.background));
      if (drawable != null) {
        // Level 1 of the background layer is the enabled look, level 0 the disabled one.
        drawable.setLevel(b ? 1 : 0);
      }

    }
  }

  /**
   * Changes the label of the indicator.
   */
  public void setLabel(CharSequence chars) {
    labelText = chars;
    if (label != null) {
      label.setText(chars);
    }
  }

  /**
   * Changes the service shown by the indicator.
   */
  public void setService(int service) {
    // Always leaves the indicator disabled; callers enable it separately.
    this.service = service;

    if (this.service == 1) {
      setLabel(getResources().getString(R.string.kw));
      setEnabled(false);
      setTag("kwrn");
    } else {
      setLabel(getResources().getString(R.string.dwd));
      setEnabled(false);
      setTag("dwd");
    }

    refresh();
  }
}
