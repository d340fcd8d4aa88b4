/*
 * Displays one subscribed place: a label and icon, a grid of alert indicators fed by an adapter, a
 * status line, an HTML details pane and an area for plugin content. The setters for activity,
 * service availability, subscription and warnings store their value and then call refreshViews.
 * refreshViews pushes the flags and warnings into the adapter and resets the grid to its first
 * item. Choosing an item in the grid runs onItemSelected, which sets the status text and colour,
 * renders the alert into the WebView through buildHtml, notifies the registered listener and
 * starts any enabled plugin step chains. refreshViews uses fields that are set in onFinishInflate,
 * so the setters rely on inflation having finished.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.alert.ResourceUtil;
import app.log.Log2;
import app.task.FeatureToggles;
import app.task.StepChain;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import web.DetailsWebViewClient;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * Shows the {@link Alert} details of the {@link StatusIndicatorGridView} of a subscribed place.
 * See {@link de.fraunhofer.fokus.android.telderio.profile.Subscription}.
 */
public final class PlaceDetailsView extends LinearLayout implements AdapterView.OnItemSelectedListener
{
  /**
   * Receives the alert read from the grid's current selection, which may be null; it is called
   * after the status line and details pane are updated and before plugin steps run.
   */
  public interface OnAlertSelectedListener {

    void onAlertSelected(Alert alert);
  }

  /**
   * Holds the warnings last passed to setWarnings. When deactivated, they are kept here while the
   * adapter is emptied, and they are handed back to the adapter on reactivation.
   */
  public Alert[] warnings;
  /**
   * Becomes true on the first setWarnings call, even for a null or unchanged array. Until then, an
   * empty selection shows the loading text instead of the no-warning text.
   */
  public boolean warningsLoaded;
  public boolean serviceAvailable = true;
  /**
   * Holds the inverse of setActive's argument. When true, onItemSelected only sets the deactivated
   * status and leaves the details pane as it was.
   */
  public boolean deactivated = false;
  public OnAlertSelectedListener selectionListener;
  /**
   * Shown only when no subscription is set. setPlaceLabel stores it without redrawing, so it
   * appears on the next refreshViews.
   */
  public String placeLabelText = "";

  public LinearLayout extensionsLayout;
  public WebView detailsView;
  public TextView statusLabel;
  public ImageView placeIcon;
  public TextView placeLabel;
  public StatusIndicatorGridView indicatorGrid;

  public StatusIndicatorGridView.WarningAdapter indicatorAdapter;

  public Subscription subscription;

  public PlaceDetailsView(Context context, AttributeSet attrs) {
    super(context, attrs);
    warningsLoaded = false;
    inflate(context, R.layout.view_place_details, this);

  }

  /**
   * Builds an HTML fragment for the details WebView. For an alert it contains the headline,
   * description, image resources, optional instructions and link, and the effective time. Without
   * an alert it holds a notice that depends on serviceAvailable. Text from the alert is
   * HTML-encoded, and description and instructions turn newlines into br tags, so "a\nb" becomes
   * "a<br>b".
   */
  public static String buildHtml(Context ctx, Alert alert, boolean serviceAvailable) {
    Log2.root.debug("createHTML: %s (service available %s)", alert, serviceAvailable);

    StringBuilder sb = new StringBuilder("");

    if (alert != null) {
      int resourceCount = alert.getResourcesCount();

      Log2.root.debug("createHTML: resource count %d", resourceCount);
      // The style block is needed only when the alert carries resources, because only those can
      // produce the image divs below.
      if (resourceCount > 0) {
        sb.append("<style>\n");
        sb.append("  .image {position:relative;width:100%;height:300px;background-color:#ffffff;overflow:hidden;}\n");
        sb.append("  .image .background {position:absolute;top: -10%;left: -10%;height: 120%;width: 120%;object-fit: cover;filter: grayscale(90%) blur(20px);}\n");
        sb.append("  .image .img {position:absolute;top:0;left:0;height: 100%;width: 100%;max-height: 100%;object-fit: contain;}\n");
        sb.append("</style>");
      }

      sb.append(escapeHtml(alert.getHeadline()));
      sb.append("</p><p><b>");
      sb.append(ctx.getString(R.string.details));
      sb.append("</b></p>");
      sb.append("<p>");
      sb.append(TextUtils.htmlEncode(alert.getDescription()).replace("\n", "<br>"));
      sb.append("</p>");

      String instruction = alert.getInstruction();
      String web = alert.getWeb();

      for (int index = 0; index < resourceCount; index++) {
        String mimeType = alert.getResourceMimeType(index);
        if (mimeType != null && mimeType.startsWith("image/")) {
          String uri = escapeHtml(alert.getResourceUri(index));

          sb.append("<div class=\"image\">");

          // blurred background copy behind the contained image
          sb.append("<img class=\"background\" src=\"");
          sb.append(uri);
          sb.append("\"/>");

          sb.append("<img class=\"img\" src=\"");
          sb.append(uri);
          sb.append("\" alt=\"product image\"/>");

          sb.append("</div>");
        }
      }

      if (instruction != null && !instruction.isEmpty()) {
        sb.append("<p><b>");
        sb.append(ctx.getString(R.string.instructions));
        sb.append("</b></p>");
        sb.append("<p>");
        sb.append(TextUtils.htmlEncode(instruction).replace("\n", "<br>"));
        sb.append("</p>");
      }
      if (web != null && !web.isEmpty()) {
        sb.append("<p><b>");
        sb.append(ctx.getString(R.string.web));
        sb.append("</b></p>");
        sb.append("<p> ");
        sb.append(
            "<a style=\"overflow-wrap:break-word;word-wrap:break-word;word-break:break-word;-ms"
                + "-hyphens:auto;-moz-hyphens:auto;-webkit-hyphens:auto;hyphens:auto;\" ");
        // Uses the same encoded string as both the href and the visible text.
        String encodedWeb = TextUtils.htmlEncode(web);
        sb.append("href=\"");
        sb.append(encodedWeb);
        sb.append("\">");
        sb.append(encodedWeb);
        sb.append("</a></p>");
      }
      sb.append("<p><i>");
      // Treats getEffective as seconds and multiplies by 1000L to get milliseconds in long
      // arithmetic; for example, 90 becomes 90000.
      sb.append(
          DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(
              new Date(alert.getEffective() * 1000L)));
      sb.append("</i></p>");
    } else if (!serviceAvailable) {
      sb.append("<p><br/><br/><i>");
      sb.append(ctx.getString(R.string.no_support));
      sb.append("</i></p>");
    } else {
      sb.append("<p><br/><br/><i>");
      sb.append(ctx.getString(R.string.no_active_warning));
      sb.append("</i></p>");
    }

    Log2.root.debug("createHTML: returning %s", sb);

    return sb.toString();
  }

  /**
   * Returns null for null input instead of encoding it.
   */
  private static String escapeHtml(String text) {
    return text == null ? null : TextUtils.htmlEncode(text);
  }

  /**
   * Pushes the current flags and warnings into the adapter, sets the place label and icon from the
   * subscription or the stored label text, and selects the first grid item.
   */
  public final void refreshViews() {
    String label = "";

    indicatorAdapter.active = !deactivated;
    indicatorAdapter.notifyDataSetChanged();
    indicatorAdapter.serviceAvailable = serviceAvailable;
    indicatorAdapter.notifyDataSetChanged();

    // This only sets the no-service text. When the service is available, the status line keeps its
    // text here and onItemSelected sets it.
    if (!serviceAvailable) {
      statusLabel.setText(getResources().getString(R.string.no_service));
      statusLabel.setTextColor(ResourceUtil.getColor2(getContext(), R.color.severity_unknown_dark));
    }

    if (deactivated) {
      statusLabel.setText(R.string.ga_deactivated);
      placeIcon.setVisibility(INVISIBLE);
      // Clears only the adapter's copy. The warnings field stays, so a later refresh with
      // deactivated false shows the warnings again.
      indicatorAdapter.setWarnings(null);
    } else {
      if (subscription != null) {
        // Subscription type 0 shows the GPS icon and the current-position text instead of the
        // subscription's own label.
        if (subscription.getType() == 0) {
          label = getResources().getString(R.string.current_position);
          placeIcon.setImageResource(R.drawable.icn_gps);
          // square again after a labelled subscription took its width
          placeIcon.getLayoutParams().width = placeIcon.getLayoutParams().height;
          placeIcon.setVisibility(VISIBLE);
        } else {
          label = subscription.getLabel();
          // Collapses the icon to zero width for labelled subscriptions; type 0 restores it above.
          placeIcon.getLayoutParams().width = 0;
          placeIcon.setVisibility(INVISIBLE);
        }

      } else {
        label = placeLabelText;
        placeIcon.setVisibility(INVISIBLE);
      }

      indicatorAdapter.setWarnings(warnings);
    }

    indicatorGrid.setSelection(0);

    placeLabel.setText(label);
  }

  /**
   * Looks up the child views, connects a new adapter to the grid, prepares the WebView outside the
   * layout editor, and finally registers this view as the grid's selection listener.
   */
  @Override
  public final void onFinishInflate() {
    super.onFinishInflate();
    Log2.root.verbose("onFinishInflate()");

    detailsView = (WebView) findViewById(R.id.warning_details);
    statusLabel = (TextView) findViewById(R.id.status_label);
    placeLabel = (TextView) findViewById(R.id.place_label);
    placeIcon = (ImageView) findViewById(R.id.place_icon);
    extensionsLayout = (LinearLayout) findViewById(R.id.warning_extensions);

    indicatorAdapter = new StatusIndicatorGridView.WarningAdapter();

    indicatorGrid =
        (StatusIndicatorGridView) this.findViewById(R.id.status_indicator_icon_grid);
    indicatorGrid.setAdapter(indicatorAdapter);

    if (!this.isInEditMode()) {
      detailsView.getSettings().setDefaultTextEncodingName("utf-8");
      // Loads an empty UTF-8 page so the WebView starts blank until an alert is selected.
      detailsView.loadDataWithBaseURL(null, "", "text/html; charset=utf-8", "utf8",
          null);
      detailsView.setWebViewClient(new DetailsWebViewClient());
    }

    indicatorGrid.setOnItemSelectedListener(this);
  }

  @Override
  public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    Context context = getContext();
    // Reads the alert from the grid's selected item rather than from the position argument.
    Alert alert = (Alert) indicatorGrid.getSelectedItem();

    // remove from the end so that no child is skipped
    int extensionCount = extensionsLayout.getChildCount();
    for (int index = extensionCount - 1; index >= 0; index--) {
      View viewToRemove = extensionsLayout.getChildAt(index);
      extensionsLayout.removeView(viewToRemove);
    }

    if (deactivated) {
      statusLabel.setText(R.string.ga_deactivated);
      statusLabel.setTextColor(ResourceUtil.getColor2(context, R.color.severity_unknown_dark));
    } else if (!serviceAvailable && alert == null) {
      statusLabel.setText(getResources().getString(R.string.no_service));
      statusLabel.setTextColor(ResourceUtil.getColor2(context, R.color.severity_unknown_dark));
      detailsView.loadDataWithBaseURL(null, buildHtml(context, null, false),
          "text/html; charset=utf-8", "utf8", null);
    } else {
      int severityColorId;

      if (alert != null) {
        String eventString = alert.getEventType();
        // Tries the event type first, then the string resource named eventstring_ plus the event
        // code, then eventstring_other. For example, an empty event type with code ABC looks up
        // eventstring_ABC.
        if (eventString == null || eventString.length() == 0) {
          eventString =
              ResourceUtil.getStringResourceByName2(context,
                  "eventstring_" + alert.getEventCode());
          if (eventString == null || eventString.length() == 0) {
            eventString = ResourceUtil.getStringResourceByName2(context, "eventstring_other");
          }
        }
        Log2.root.debug("onItemSelected: " + alert.getEventType());

        Log2.root.debug("onItemSelected: " + eventString);
        statusLabel.setText(eventString);
        String severity = alert.getSeverity();
        // The info and clear flags win over the severity text. "minor" shares the info colour, and
        // a null or unknown severity gets the unknown colour.
        if (alert.isInfo()) {
          severityColorId = R.color.severity_info_dark;
        } else if (alert.isClear()) {
          severityColorId = R.color.severity_none_dark;
        } else if ("minor".equals(severity)) {
          severityColorId = R.color.severity_info_dark;
        } else if ("moderate".equals(severity)) {
          severityColorId = R.color.severity_moderate_dark;
        } else if ("severe".equals(severity)) {
          severityColorId = R.color.severity_severe_dark;
        } else if ("extreme".equals(severity)) {
          severityColorId = R.color.severity_extreme_dark;
        } else {
          severityColorId = R.color.severity_unknown_dark;
        }
        statusLabel.setTextColor(context.getResources().getColor(severityColorId));
      } else {
        // Without a selected alert, warningsLoaded tells "nothing to warn about" apart from "still
        // loading".
        if (warningsLoaded) {
          statusLabel.setText(R.string.no_warning);
          statusLabel.setTextColor(ResourceUtil.getColor2(context, R.color.severity_none_dark));
        } else {
          statusLabel.setText(R.string.load_warning);
          statusLabel.setTextColor(ResourceUtil.getColor2(context, R.color.severity_unknown_dark));
        }
      }

      detailsView.loadDataWithBaseURL(null, buildHtml(context, alert, true),
          "text/html; charset=utf-8", "utf8", null);
    }

    if (selectionListener != null) {
      selectionListener.onAlertSelected(alert);
    }

    // Plugin steps run only for a real alert on a subscribed place. Otherwise the extension layout
    // was emptied above, but its visibility is not changed.
    if (alert != null && subscription != null) {
      List<StepChain> stepChains;
      // A step chain is used only when the toggle is on and a plugin is registered under the key
      // project-spell.
      if (FeatureToggles.pluginSpell && FeatureToggles.plugins.containsKey("project-spell")) {
        stepChains = Collections.singletonList((StepChain) FeatureToggles.plugins.get("project-spell"));
      } else {
        stepChains = Collections.emptyList();
      }

      if (stepChains.isEmpty()) {
        extensionsLayout.setVisibility(GONE);
      } else {
        extensionsLayout.setVisibility(VISIBLE);
      }

      // each plugin shows its step for this alert in the extension area (the spell survey)
      for (StepChain stepChain : stepChains) {
        stepChain.finish();
        stepChain.next(alert.getId(), alert.getIncident(), alert.getProviderId(), alert.getEventCode(),
            alert.getSeverity());
        stepChain.previous(extensionsLayout, subscription.getType());
        stepChain.start();
      }

    }

  }

  @Override
  public final void onNothingSelected(AdapterView<?> parent) {
    Log2.root.error("onNothingSelected: should never happen");

  }

  /**
   * Indicates whether alerts can be displayed.
   */
  public void setActive(boolean active) {
    // Stores the inverse flag and redraws immediately.
    deactivated = !active;
    refreshViews();
  }

  public void setServiceAvailable(boolean available) {
    serviceAvailable = available;
    refreshViews();

  }

  /**
   * Sets the subscription which shall be visualized.
   */
  public void setSubscription(Subscription subscription) {
    this.subscription = subscription;
    refreshViews();
  }

  /**
   * Sets the tabs content according to the given warnings.
   *
   * @param newWarnings
   *            The new set of warnings to show.
   */
  public void setWarnings(Alert[] newWarnings) {
    warningsLoaded = true;
    // Skips the refresh for an array that is equal element by element. Two nulls count as equal,
    // so setWarnings(null) before any warnings only marks them as loaded.
    if (!Arrays.equals(warnings, newWarnings)) {
      this.warnings = newWarnings;
      refreshViews();
    }
  }

  /**
   * Unlike the setters above, this setter and setPlaceLabel only store the value and do not call
   * refreshViews.
   */
  public void setOnItemSelectedListener(OnAlertSelectedListener listener) {
    this.selectionListener = listener;
  }

  public void setPlaceLabel(String placeLabel) {
    this.placeLabelText = placeLabel;
  }
}
