package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.log.Log2;

import de.quadeza.telderio.R;

/**
 * Displays header, description and link of Telderio or an associated warn service provider.
 */
public final class ServiceDetailsView extends LinearLayout implements View.OnClickListener {

  /**
   * Names a drawable resource in the app's package; updateViews resolves it by name at update
   * time.
   */
  public String iconName;
  public String label;
  public String description;
  public String link;
  public ImageView serviceImage;
  public TextView labelView;
  public TextView descriptionView;
  public TextView linkView;
  public TextView providerHintView;
  public ImageView lineImage;

  public ServiceDetailsView(Context context, AttributeSet attributeSet) {
    super(context, attributeSet);
    inflate(context, R.layout.view_service_details, this);
  }

  public final void updateViews() {
    Log2.root.verbose("updateViews");
    // The icon and texts are applied only after onFinishInflate has found the views.
    if (labelView != null) {
      Log2.root.debug("updating views");
      Context ctx = getContext();
      if (iconName != null) {
        // getIdentifier returns 0 when no drawable with that name exists.
        int resId = ctx.getResources().getIdentifier(iconName, "drawable", ctx.getPackageName());
        serviceImage.setImageResource(resId);
      }

      labelView.setText(label);
      descriptionView.setText(description);
      linkView.setText(link);
    }

    // The provider hint and its divider stay only for the "telderio" label (any case). Removed
    // views are never added back.
    if (label != null && !label.equalsIgnoreCase("telderio")) {
      Log2.root.debug("removing provider hints");
      ViewGroup viewGroup = (ViewGroup) lineImage.getParent();
      viewGroup.removeView(lineImage);
      viewGroup.removeView(providerHintView);
    }
  }

  @Override
  public final void onClick(View view) {
    String url = ((TextView) view).getText().toString();

    if (!url.startsWith("http://") && !url.startsWith("https://")) {
      url = "http://" + url;
    }

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(url));
    getContext().startActivity(intent);

  }

  @Override
  public final void onFinishInflate() {
    super.onFinishInflate();
    Log2.root.verbose("onFinishInflate()");
    findViewById(R.id.background);
    serviceImage = (ImageView) findViewById(R.id.service_image);
    labelView = (TextView) findViewById(R.id.service_label);
    descriptionView = (TextView) findViewById(R.id.service_description);
    linkView = (TextView) findViewById(R.id.service_link);
    providerHintView = (TextView) findViewById(R.id.service_provider_hint);
    lineImage = (ImageView) findViewById(R.id.line_image);
    // Registers the link before the first updateViews, so the link is clickable as soon as it
    // shows text.
    linkView.setOnClickListener(this);
    updateViews();
  }

}
