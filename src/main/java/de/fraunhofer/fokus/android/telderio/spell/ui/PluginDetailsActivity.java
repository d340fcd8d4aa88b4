/*
 * Shows the settings of the feedback plugin: an enable switch, a location set with its own switch,
 * and a feedback set whose title and text depend on whether a feedback id is kept. It is the
 * FeedbackView of its FeedbackPresenter. onCreate finds the views, binds the listeners and sets
 * presenter.view. onStart loads the presenter's fields from the ResponseStore preferences and
 * pushes them into the views through the view methods. onPause saves the preferences and stops the
 * presenter, and onStop stops it again. The remaining view methods are called from onStart here
 * and from the presenter and listeners bound in onCreate.
 */
package de.fraunhofer.fokus.android.telderio.spell.ui;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;

import app.feedback.ActionClickListener;
import app.feedback.FeedbackPresenter;
import app.feedback.FeedbackView;
import app.feedback.PluginEnabledListener;
import app.feedback.PositioningSwitchListener;
import app.feedback.LocationRationaleTask;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;

import de.quadeza.telderio.R;

import app.util.config.ClickHandler;

import actions.SnackbarAction;

import io.reactivex.internal.operators.single.SingleCreate;

import java.util.Locale;

import service.AlertConstants;
import service.ContentClient;
import service.ContentServiceFactory;
import service.ResponseStore;

import app.support.DeviceInfo;
import app.support.PermissionsManager;

import java.lang.ref.WeakReference;

/**
 * Activity showing the feedback plugin details
 */
public class PluginDetailsActivity extends AppCompatActivity implements FeedbackView {
  /**
   * The presenter lives exactly as long as this activity; its view, store and state fields are
   * filled in by onCreate and onStart.
   */
  public final FeedbackPresenter presenter = new FeedbackPresenter();

  public ViewGroup feedbackSet;
  public ViewGroup locationSet;

  public SwitchCompat enableSwitch;
  public SwitchCompat locationSwitch;

  public TextView feedbackTitle;
  public TextView feedbackDescription;

  public static final int DEFAULT_STATE = 0;

  @Override
  public final void onCreate(@Nullable Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    this.setContentView(R.layout.plugin_details);

    this.feedbackSet = this.findViewById(R.id.detail_feedback_set);
    this.locationSet = this.findViewById(R.id.detail_location_set);

    this.enableSwitch = this.findViewById(R.id.enable_switch);
    // The location switch is searched only inside locationSet, while the enable switch is searched
    // in the whole layout.
    this.locationSwitch = this.locationSet.findViewById(R.id.location_switch);

    this.feedbackTitle = this.feedbackSet.findViewById(R.id.feedback_set_title);
    this.feedbackDescription = this.feedbackSet.findViewById(R.id.feedback_set_description);

    // bind callbacks
    this.enableSwitch.setOnCheckedChangeListener(new PluginEnabledListener(this));
    this.locationSwitch.setOnCheckedChangeListener(new PositioningSwitchListener(this));

    // switches keep their own listeners, the other children get the click handlers
    ClickHandler clickHandler = new ClickHandler(this, 2);
    // Every child of locationSet except a SwitchCompat shares one ClickHandler built with this
    // activity and 2.
    for (int i = 0; i < this.locationSet.getChildCount(); i++) {
      View child = this.locationSet.getChildAt(i);
      if (!(child instanceof SwitchCompat)) {
        child.setOnClickListener(clickHandler);
      }
    }

    // The children of feedbackSet, again except a SwitchCompat, share one ActionClickListener
    // built with DEFAULT_STATE.
    ActionClickListener actionListener = new ActionClickListener(this, DEFAULT_STATE);
    for (int i = 0; i < this.feedbackSet.getChildCount(); i++) {
      View child = this.feedbackSet.getChildAt(i);
      if (!(child instanceof SwitchCompat)) {
        child.setOnClickListener(actionListener);
      }
    }

    // onStart reads presenter.view without a null check when it fetches the device id, so this
    // assignment must come before onStart runs.
    this.presenter.view = this;
  }

  @Override
  public final void onStart() {
    super.onStart();
    // create the shared content client on first use
    if (this.presenter.client == null) {
      // The factory is obtained through the view's activity, which is this activity, and is kept
      // on the presenter.
      FeedbackView view = this.presenter.view;
      if (view != null) {
        Context context = view.getActivity();
        ContentServiceFactory client = ContentServiceFactory.getInstance(context);
        this.presenter.client = client;
      }
    }
    this.presenter.store = this.presenter.getStore();
    long now = System.currentTimeMillis();
    SharedPreferences preferences = this.presenter.store.preferences;
    // A missing key reads as false, so a fresh install starts with the plugin off.
    this.presenter.enabled = preferences.getBoolean("enabled", false);
    ResponseStore store = this.presenter.store;
    // Positioning counts as allowed only while the plugin is enabled as well; either flag false
    // gives false.
    this.presenter.positioningAllowed = store.preferences.getBoolean("enabled", false)
            && store.preferences.getBoolean("positioning_allowed", false);
    // the last feedback id is only kept while the feedback is still valid
    ResponseStore lastStore = this.presenter.store;
    // The kept id is used only while last_feedback_time plus FEEDBACK_TIMEOUT is still ahead of
    // now. A missing time reads as 0, so the id survives only if the timeout alone exceeds the
    // current epoch milliseconds.
    this.presenter.lastFeedbackId = lastStore.preferences.getLong("last_feedback_time", 0L)
            + AlertConstants.FEEDBACK_TIMEOUT > now
            ? lastStore.preferences.getString("last_feedback_id", null) : null;
    // the listeners and savePreferences work on feedbackId
    this.presenter.feedbackId = this.presenter.lastFeedbackId;
    // Time and bucket are loaded even when the id was dropped as expired.
    this.presenter.feedbackTime = this.presenter.store.preferences.getLong("last_feedback_time", 0L);
    this.presenter.feedbackBucket = this.presenter.store.preferences.getLong("last_feedback_bucket", 0L);
    FeedbackView view = this.presenter.view;
    this.presenter.deviceId = DeviceInfo.getDeviceId(view.getActivity());
    view.setEnabled(this.presenter.enabled);
    view.hideProgress();
    view.setEnabledState(true);
    view.setLocationChecked(this.presenter.positioningAllowed);
    view.setSwitchChecked(this.presenter.enabled);
    // Status 1, when no id is kept, shows the send or location-required text depending on
    // positioning; status 2 shows the retract text.
    view.updateStatus(this.presenter.lastFeedbackId == null ? 1 : 2, this.presenter.positioningAllowed);
    // The feedback rows are usable only when the plugin is enabled, no feedback id is kept and
    // positioning is allowed. For example, enabled and allowed but with an id kept gives false.
    view.setLocationEnabled(this.presenter.enabled && this.presenter.lastFeedbackId == null
            && this.presenter.positioningAllowed);
  }

  @Override
  public final void onResume() {
    super.onResume();
    // permission requests are made for the screen in front, as MainActivity does
    PermissionsManager.getInstance().contextRef = new WeakReference<>(this);
  }

  @Override
  public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    // Permission results are passed on to PermissionsManager, which the screen registered in
    // onResume.
    PermissionsManager.getInstance().onRequestPermissionsResult(permissions, grantResults);
  }

  @Override
  public final PluginDetailsActivity getActivity() {
    return this;
  }

  @Override
  public final void setEnabled(boolean enabled) {
    // update views
    boolean switchChecked = this.enableSwitch.isChecked();
    if (switchChecked != enabled) {
      this.enableSwitch.setChecked(enabled);
    }
  }

  @Override
  public final void setLocationEnabled(boolean locationEnabled) {
    // Despite its name, this enables or disables every child of feedbackSet, not of locationSet.
    ViewGroup group = this.feedbackSet;
    for (int i = 0; i < group.getChildCount(); i++) {
      group.getChildAt(i).setEnabled(locationEnabled);
    }
  }

  /**
   * Toggles the rows of feedbackSet, as setLocationEnabled does.
   */
  @Override
  public final void setFeedbackEnabled(boolean status) {
    setLocationEnabled(status);
  }

  @Override
  public final void setEnabledState(boolean enabledState) {
    // Shows or hides the whole feedback set; onStart always passes true.
    this.feedbackSet.setVisibility(enabledState ? View.VISIBLE : View.GONE);
  }

  @Override
  public final void setLocationChecked(boolean locationChecked) {
    boolean switchChecked = this.locationSwitch.isChecked();
    // As in setEnabled, a real change fires the PositioningSwitchListener.
    if (switchChecked != locationChecked) {
      this.locationSwitch.setChecked(locationChecked);
    }
  }

  @Override
  public final void setSwitchChecked(boolean switchChecked) {
    // Enables or disables every child of locationSet, including the location switch, so the
    // location rows follow the plugin switch.
    ViewGroup group = this.locationSet;
    for (int i = 0; i < group.getChildCount(); i++) {
      group.getChildAt(i).setEnabled(switchChecked);
    }
  }

  @Override
  public final void updateStatus(int status, boolean locationEnabled) {
    int feedbackTitle = -1, feedbackDescription = -1, titleColor = -1;
    // Status 1 uses the primary color for the title and status 2 the secondary color; onStart only
    // passes these two.
    switch (status) {
      case 1:
        feedbackTitle = R.string.spell_feedback_label;
        feedbackDescription = locationEnabled ? R.string.spell_feedback_description_send :
                R.string.spell_feedback_description_location_required;
        titleColor = R.color.colorPrimary;
        break;
      case 2:
        feedbackTitle = R.string.spell_feedback_label_retract;
        feedbackDescription = R.string.spell_feedback_description_retract;
        titleColor = R.color.colorSecondary;
        break;
    }
    this.feedbackTitle.setText(feedbackTitle);
    this.feedbackDescription.setText(feedbackDescription);
    this.feedbackTitle.setTextColor(this.getResources().getColor(titleColor));
  }

  @Override
  public final SingleCreate requestPermissions() {
    // Wraps a LocationRationaleTask, built with 10 and this activity, in a Single for the
    // presenter to subscribe to.
    return new SingleCreate<>(new LocationRationaleTask(10, this));
  }

  @Override
  public final void showPermissionDenied() {
    // open the location settings
    Intent locationSettings = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    // Takes the user to the system location source settings instead of asking again.
    this.startActivity(locationSettings);
  }

  @Override
  public final void showProgress() {
    // The snackbar hangs on the plugin_details root, and its OK action is a SnackbarAction built
    // with 3 and this activity.
    Snackbar progress = Snackbar.make(this.findViewById(R.id.plugin_details),
            R.string.spell_feedback_request_confirmation, Snackbar.LENGTH_LONG);
    progress.setAction(android.R.string.ok, new SnackbarAction(3, this));
    progress.show();
  }

  @Override
  public final void hideProgress() {
    // Makes the location set visible again; onStart calls this so the set shows on every start.
    this.locationSet.setVisibility(View.VISIBLE);
  }

  @Override
  public final void clearFeedback() {
    BottomSheetDialog acknowledgementDialog = new BottomSheetDialog(this);
    // The acknowledgement layout is inflated without a parent, so it takes its size from the
    // bottom sheet.
    View acknowledgementView = this.getLayoutInflater().inflate(R.layout.acknowledgement_bottomsheet, null);
    acknowledgementDialog.setContentView(acknowledgementView);
    acknowledgementDialog.show();
  }

  @Override
  public final void onStop() {
    super.onStop();
    // Stop runs on both pause and stop, so presenter.stop must be safe to call twice in a row.
    this.presenter.stop();
  }

  @Override
  public final void onPause() {
    super.onPause();
    // the switches are kept when the details leave, so onStart finds them again
    this.presenter.savePreferences();
    // Saving comes before stopping, so the stored values are those from before the presenter shuts
    // down.
    this.presenter.stop();
  }

}
