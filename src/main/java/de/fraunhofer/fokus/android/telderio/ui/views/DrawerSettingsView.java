/*
 * Builds the settings panel of a navigation drawer. The panel has a guardian angel toggle, a
 * critical alerts toggle, place, topic and plugin lists, and two extras rows for feedback and
 * info. onFinishInflate calls initViews to bind the children and adapters, then updateViews.
 * Later, setDevice and setPlugins hand in data and refresh both the lists and the toggles. Toggle
 * changes arrive in onCheckedChanged: the guardian angel toggle saves the subscription and runs an
 * RxJava permission chain, and the critical alerts toggle writes a shared preference and may show
 * a dialog. Row clicks go to the stored itemClickListener, which is cast to MainActivity.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import static android.Manifest.permission.ACCESS_BACKGROUND_LOCATION;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.alert.ResourceUtil;
import telderio.ui.views.DrawerClickListener;
import telderio.ui.views.DrawerPermissionsCallable;
import telderio.ui.views.DrawerSingleCallable;
import telderio.ui.views.NotificationSettingsClickListener;
import telderio.ui.views.PermissionFlatMapper;
import telderio.ui.views.PermissionRequestCallable;
import app.feedback.AppCallbacks;
import app.telderio.handlers.DispatchingCallback;
import app.telderio.handlers.RequestCallback;
import app.log.Log2;
import app.notification.NotificationRingerHelper;
import profile.ProfileManager;
import app.support.DeviceInfo;
import app.support.PermissionsManager;
import app.task.Plugin;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.ProfileService;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.spell.ui.PluginDetailsActivity;
import de.fraunhofer.fokus.android.telderio.ui.InfoActivity;
import de.fraunhofer.fokus.android.telderio.ui.MainActivity;
import de.fraunhofer.fokus.android.telderio.ui.PlaceListActivity;
import de.fraunhofer.fokus.android.telderio.ui.PluginListActivity;
import de.fraunhofer.fokus.android.telderio.ui.TopicListActivity;

import io.reactivex.Single;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the listener for its own toggles, rows and lists. The field device is shared state:
 * updateViews, onCheckedChanged and the adapters all read it.
 */
public final class DrawerSettingsView extends LinearLayout implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener, View.OnClickListener {

	public static final int DEFAULT_VALUE = 0;

	/**
	 * Empty interface. Every use of itemClickListener casts it to MainActivity, so any other
	 * implementation fails with ClassCastException on the first click that reaches such a cast.
	 */
	public interface DrawerItemClickListener
	{
	}

	/**
	 * Shows the subscriptions of one type from the device set on it, followed by trailing rows
	 * that getItem returns as null. Type 1 uses the place icon and type 2 the topic icon.
	 */
	public static final class SubscriptionAdapter extends BaseAdapter
	{
		/**
		 * Caches the two child lookups in the row's tag, so recycled rows skip findViewById.
		 */
		public static final class SubscriptionViewHolder
		{
			public ImageView icon;
			public TextView  label;
		}

		public final LayoutInflater inflater;

		/**
		 * Passed to Device as the subscription type. getCount handles only 1 and 2; any other
		 * value gives zero rows.
		 */
		public final int type;
		/**
		 * Stays null until initViews or setDevice assigns device.copy(). While it is null, getItem
		 * returns null for every position.
		 */
		public Device device;

		public SubscriptionAdapter(final Context context, final int type) {
			this.type = type;
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * A null result marks a trailing row. For example, with 3 places, positions 0 to 2 return
		 * subscriptions and position 3 returns null, which getView renders as the edit row.
		 */
		@Override
		public final Object getItem(final int position) {
			Subscription item = null;
			if (this.device != null) {
				if (position < device.getSubscriptionCount(this.type))
					item = device.getSubscription(this.type, position);
				Log2.root.verbose("getItem at " + position + " => " + item);
			}
			return item;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final boolean hasStableIds() {
			return false;
		}

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {

			final SubscriptionViewHolder viewHolder;
			// Inflates without a parent, so the row has no layout params until
			// setListViewHeightBasedOnChildren sets them.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.drawer_settings_item, null);
				viewHolder = new SubscriptionViewHolder();
				viewHolder.icon  = convertView.findViewById(R.id.settings_item_icon);
				viewHolder.label = convertView.findViewById(R.id.settings_item_text);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (SubscriptionViewHolder) convertView.getTag();
			}

			final Subscription item = (Subscription) getItem(position);
			if (item != null) {
				viewHolder.icon.setImageResource(type == 1 ? R.drawable.icn_menu_place : R.drawable.icn_menu_topic);
				viewHolder.label.setText(item.getLabel());
			} else {
				// With no topics, getCount reports 2 rows. Row 0 becomes the "no topics"
				// placeholder and row 1 the edit row.
				if (type == 2 && 0 == position) {
					viewHolder.icon.setImageResource(R.drawable.icn_menu_topic);
					viewHolder.label.setText(R.string.menu_no_topics);
				} else {
					viewHolder.icon.setImageResource(R.drawable.icn_menu_edit);
					viewHolder.label.setText(type == 1 ? R.string.menu_edit_places : R.string.menu_edit_topics);
				}
			}

			// Rows are re-enabled every time they are bound, so a recycled row can never stay
			// disabled.
			convertView.setEnabled(true);

			return convertView;
		}

		/**
		 * Row count is the subscription count plus an edit row. Places: 4 subscriptions give 5
		 * rows, and no device gives 1. Topics: 3 topics give 4 rows, while 0 topics or no device
		 * give 2 (placeholder plus edit).
		 */
		@Override
		public final int getCount() {
			int count = 0;
			switch (this.type) {
			case 1:
				count = 1;
				if (this.device != null)
					count += this.device.getSubscriptionCount(1);
				break;
			case 2:
				Integer topicsCount = 0;
				if (this.device != null) 
					topicsCount = this.device.getSubscriptionCount(2);
				if (topicsCount > 0)
					count += 1 + topicsCount;
				else
					count = 2;
				break;
			}
			Log2.root.verbose("getCount %s", count);
			return count;
		}
	}

	/**
	 * Shows one row per plugin title plus a trailing edit row that getItem returns as null.
	 */
	public static final class PluginAdapter extends BaseAdapter {

		public static final class PluginViewHolder
		{
			public ImageView icon;
			public TextView  label;
		}

		public final LayoutInflater inflater;

		/**
		 * Raw list that holds Plugin objects. getView casts each entry back to Plugin, so nothing
		 * else may be added. updatePlugins replaces its contents.
		 */
		public final ArrayList plugins;

		@Override
		public final View getView(final int position, View convertView, ViewGroup parent) {

			// A new row gets a holder in its tag. A recycled row already carries one, so the tag
			// lookup below works for both.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.drawer_settings_item, null);
				final PluginViewHolder     viewHolder = new PluginViewHolder();
				viewHolder.icon = convertView.findViewById(R.id.settings_item_icon);
				viewHolder.label = convertView.findViewById(R.id.settings_item_text);
				convertView.setTag(viewHolder);
			}
			final PluginViewHolder viewHolder = (PluginViewHolder) convertView.getTag();
			// Null only for the last position, which equals plugins.size().
			final Object item = getItem(position);
			if (item != null) {
				viewHolder.icon.setImageResource(R.drawable.icn_menu_topic);
				viewHolder.label.setText(((Plugin) item).getTitle());
			} else {
				viewHolder.icon.setImageResource(R.drawable.icn_menu_edit);
				viewHolder.label.setText(R.string.menu_edit_plugins);
			}
			convertView.setEnabled(true);

			return convertView;
		}

		public PluginAdapter(final Context context) {
			super();
			this.plugins = new ArrayList<>(5);
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final Object getItem(final int position) {
			Object item = null;
			if (position < this.plugins.size())
				item = this.plugins.get(position);
			return item;
		}

		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final boolean hasStableIds() {
			return false;
		}

		@Override
		public final int getCount() {
			// The extra 1 is the edit row, so an empty list still shows a single row.
			return 1 + this.plugins.size();
		}

		/**
		 * Clears the list, then copies the argument into it, so the adapter mirrors the given
		 * list. Callers must remeasure the ListView height themselves, because
		 * notifyDataSetChanged does not change its fixed height.
		 */
		public final void updatePlugins(final List<Plugin> newPlugins) {
			Log2.root.debug("setPlugins %s", newPlugins);
			plugins.clear();
			plugins.addAll(newPlugins);
			notifyDataSetChanged();
		}
	}

	/**
	 * The device that toggles read and write. The adapters get device.copy() instead of this
	 * reference.
	 */
	public Device device;
	/**
	 * Must be a MainActivity, because click handlers cast it. While it is null, list row clicks do
	 * nothing.
	 */
	public DrawerItemClickListener itemClickListener;
	/**
	 * Used to build the critical alerts dialog and to open the location settings from onClick. Set
	 * from the constructor context when that is an Activity, or later through setActivity.
	 */
	public Activity activity;

	public CompoundButton guardianAngelToggle;
	public CompoundButton criticalAlertsToggle;
	public View guardianAngelView;
	public View criticalAlertsView;
	public ImageView guardianAngelIcon;
	public TextView guardianAngelText;

	public ListView placeList;
	public ListView topicList;
	public ListView pluginList;
	public ListView extrasList;

	public SubscriptionAdapter placeAdapter;
	public SubscriptionAdapter topicAdapter;
	public PluginAdapter pluginAdapter;

	public View topicView;
	public View pluginView;

	/**
	 * Collects every list passed to setPlugins. initViews hands it to pluginAdapter, so plugins
	 * given before binding are still shown.
	 */
	public final ArrayList plugins = new ArrayList(5);
	/**
	 * Shared singleton. onCheckedChanged uses it to check and request location permissions.
	 */
	public final PermissionsManager permissions = PermissionsManager.getInstance();

	/**
	 * The child views come from the layout this view is the root of; they are bound in
	 * onFinishInflate, while device and activity are still null.
	 */
	public DrawerSettingsView(Context context, AttributeSet attrs) {
		// The activity stays null when the view is inflated with a non-Activity context.
		super(context, attrs);

		// get activity context
		if (context instanceof Activity)
			activity = (Activity) context;
	}

	/**
	 * Gives a ListView a fixed height equal to the total height of all its rows, so it shows every
	 * row at once. Each row is built and measured separately. Example: 3 rows of 48 px, no padding
	 * and a 1 px divider give 144 + 1 * 2 = 146 px.
	 */
	private static void setListViewHeightBasedOnChildren(final ListView listView) {
		final Adapter adapter = listView.getAdapter();
		if (null == adapter)
			return;
		int totalHeight = listView.getPaddingTop() + listView.getPaddingBottom();
		// Rows may be as wide as the list currently is, and their height is unbounded.
		final int desiredWidth = MeasureSpec.makeMeasureSpec(listView.getWidth(), MeasureSpec.AT_MOST);
		int i;
		for (i = 0; i < adapter.getCount(); ++i) {
			// A null convertView makes the adapter build a fresh row for every measurement instead
			// of reusing one.
			final View listItem = adapter.getView(i, null, listView);
			if (listItem instanceof ViewGroup)
				listItem.setLayoutParams(new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
			listItem.measure(desiredWidth, MeasureSpec.UNSPECIFIED);
			Log2.root.verbose("item height " + i + ": " + listItem.getMeasuredHeight());
			totalHeight += listItem.getMeasuredHeight();
		}
		final ViewGroup.LayoutParams params = listView.getLayoutParams();
		// count rows have count - 1 dividers between them.
		params.height = totalHeight + (listView.getDividerHeight() * (adapter.getCount() - 1));
		listView.setLayoutParams(params);
	}

	/**
	 * Must run before updateViews, setDevice or setPlugins can touch the lists, because it creates
	 * placeAdapter, topicAdapter and pluginAdapter. setPlugins and updateViews dereference
	 * pluginAdapter without a null check.
	 */
	public final void initViews() {
		Log2.root.debug("initViews");
		this.guardianAngelView = findViewById(R.id.settings_item_guardian_angel);
		this.guardianAngelIcon= (ImageView) findViewById(R.id.settings_item_guardian_angel_icon);
		this.guardianAngelToggle = (CompoundButton) findViewById(R.id.settings_item_guardian_angel_toggle);
		this.guardianAngelText = (TextView) findViewById(R.id.settings_item_guardian_angel_text);
		this.placeList = (ListView) findViewById(R.id.settings_place_list);
		this.topicList = (ListView) findViewById(R.id.settings_topic_list);
		this.pluginList = (ListView) findViewById(R.id.settings_plugin_list);
		this.extrasList = (ListView) findViewById(R.id.settings_extras_list);

		this.criticalAlertsView = findViewById(R.id.settings_item_critical_alerts);
		this.criticalAlertsToggle = (CompoundButton) findViewById(R.id.settings_item_critical_alerts_toggle);

		this.topicView = findViewById(R.id.settings_topic);
		this.pluginView = findViewById(R.id.settings_plugin);
		
		// Both the row and its toggle report to this view: a row click reaches onClick and a
		// toggle change reaches onCheckedChanged.
		this.guardianAngelView.setOnClickListener(this);
		this.guardianAngelToggle.setOnCheckedChangeListener(this);
		this.criticalAlertsView.setOnClickListener(this);
		this.criticalAlertsToggle.setOnCheckedChangeListener(this);

		// extras list
		final Context context = getContext();
		// Each map holds an icon, a label and an action key. SimpleAdapter binds only icon and
		// label. onItemClick reads action back to choose feedback or info.
		final ArrayList<Map<String, Object>> items = new ArrayList<>();
		Map<String, Object> item = null;
		item = new HashMap<>();
		item.put("icon", Integer.valueOf(R.drawable.icn_menu_feedback));
		item.put("label", context.getString(R.string.menu_feedback));
		item.put("action", "feedback");
		items.add(item);
		item = new HashMap<>();
		item.put("icon", Integer.valueOf(R.drawable.icn_menu_info2));
		item.put("label", context.getString(R.string.menu_info));
		item.put("action", "info");
		items.add(item);
		this.extrasList.setAdapter(new SimpleAdapter(context, items, R.layout.drawer_settings_item, new String[] { "icon", "label" }, new int[] { R.id.settings_item_icon, R.id.settings_item_text }));
		this.extrasList.setOnItemClickListener(this);

		// The two extras rows never change, so this list is measured only once.
		DrawerSettingsView.setListViewHeightBasedOnChildren(extrasList);

		// places and topics
		this.placeAdapter = new SubscriptionAdapter(getContext(), 1);
		this.placeList.setAdapter(this.placeAdapter);
		// When called from onFinishInflate, device is still null, so this branch waits for
		// setDevice.
		if (null != this.device) {
			this.placeAdapter.device = this.device.copy();
			this.placeAdapter.notifyDataSetChanged();
			setListViewHeightBasedOnChildren(placeList);
		}
		this.placeList.setOnItemClickListener(this);

		this.topicAdapter = new SubscriptionAdapter(getContext(), 2);
		this.topicList.setAdapter(this.topicAdapter);
		if (null != this.device) {
			this.topicAdapter.device = this.device.copy();
			this.topicAdapter.notifyDataSetChanged();
			setListViewHeightBasedOnChildren(topicList);
		}
		this.topicList.setOnItemClickListener(this);

		this.pluginAdapter = new PluginAdapter(getContext());
		this.pluginList.setAdapter(this.pluginAdapter);
		// Passes in any plugins that setPlugins collected before the adapter existed.
		this.pluginAdapter.updatePlugins(this.plugins);
		this.pluginList.setOnItemClickListener(this);

		setListViewHeightBasedOnChildren(pluginList);

		// app info
		final TextView appVersion = (TextView) findViewById(R.id.settings_app_version);
		// Skipped in the layout editor preview, where the app's package data is not available.
		if (isInEditMode() == false) {
			final String versionName = ResourceUtil.getVersionName(getContext());
			appVersion.setText(getResources().getString(R.string.menu_version, versionName));
		}

		Log2.root.debug("extrasListOnItemClickListener: %s", this.extrasList.getOnItemClickListener());
		Log2.root.debug("placeListOnItemClickListener: %s, %s", this.placeList.getOnItemClickListener(), placeList.isEnabled());
		Log2.root.debug("topicListOnItemClickListener: %s ,%s", this.topicList.getOnItemClickListener(), this.topicList.isEnabled());
		Log2.root.debug("pluginListOnItemClickListener: %s ,%s", this.pluginList.getOnItemClickListener(), this.pluginList.isEnabled());
	}

	/**
	 * Recomputes the toggle states, icons, texts and section visibility from the device,
	 * permissions, network and location provider. Called from onFinishInflate, setDevice,
	 * setPlugins, onVisibilityChanged when visible, and after the guardian angel is switched off.
	 */
	@SuppressLint("NewApi")
	public final void updateViews() {
		Log2.root.debug("updateViews");

		// isNotificationPolicyAccessGranted exists from API 23 (M), so the critical alerts row is
		// hidden below it.
		boolean criticalAlertsPossible = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
		this.criticalAlertsView.setVisibility( criticalAlertsPossible? VISIBLE: GONE);

		if (criticalAlertsPossible) {
			final NotificationRingerHelper ringerHelper = NotificationRingerHelper.getInstance(getContext());
			// Shown as checked only when all three hold: the stored preference, notification
			// policy access, and the helper's canBypassDnd.
			final boolean checked = ringerHelper.appContext.getSharedPreferences("notification:manager", Context.MODE_PRIVATE).getBoolean("critical_alerts", false)
					&& ((NotificationManager) ringerHelper.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted()
					&& ringerHelper.canBypassDnd();
			// CompoundButton calls its listener only when the state actually changes. If access
			// was revoked, unchecking here runs onCheckedChanged, which writes false back to the
			// preference.
			this.criticalAlertsToggle.setChecked(checked);
		}

		// if we have no device, return
		if (null == this.device)
			return;

		// check guardian angel availability
		this.guardianAngelToggle.setEnabled(false);

		// without location permission the guardian angel is shown as disabled
		if (!DeviceInfo.hasCoarseAndFineLocation(getContext())) {
			// Enabled so the user can tap the toggle to start the permission request. Because it
			// is enabled, the uncheck below runs onCheckedChanged, which switches the subscription
			// off if it was on.
			this.guardianAngelToggle.setEnabled(true);
			this.guardianAngelIcon.setImageResource(R.drawable.icn_menu_schutzengel_off);
			this.guardianAngelText.setText(R.string.ga_no_location_permission);
			if (this.guardianAngelToggle.isChecked()) {
				this.guardianAngelToggle.setChecked(false);
			}
		}

		// guardian angel -> enabled only for network and provider enabled
		if (DeviceInfo.isNetworkConnected(getContext())) {
			final LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
			// The guardian angel needs the network location provider as well as a network
			// connection.
			boolean isFeatureEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if (isFeatureEnabled) {
				this.guardianAngelToggle.setEnabled(true);

				// Subscription type 0, index 0 is the one onCheckedChanged toggles and saves.
				isFeatureEnabled = this.device.getSubscription(0, 0).isEnabled();
				if (isFeatureEnabled) {
					this.guardianAngelIcon.setImageResource(R.drawable.icn_menu_schutzengel);
					this.guardianAngelText.setText(R.string.ga_active);
					if (!this.guardianAngelToggle.isChecked()) {
						// The subscription is already enabled, so onCheckedChanged finds no change
						// and returns without a permission request.
						this.guardianAngelToggle.setChecked(true);
					}
				} else {
					this.guardianAngelIcon.setImageResource(R.drawable.icn_menu_schutzengel_off);
					this.guardianAngelText.setText(R.string.ga_inactive);
					if (this.guardianAngelToggle.isChecked()) {
						this.guardianAngelToggle.setChecked(false);
					}
				}
			} else {
				// no location service: keep the user's choice
				this.guardianAngelIcon.setImageResource(R.drawable.icn_menu_schutzengel_off);
				this.guardianAngelText.setText(R.string.ga_no_location_service);
				// The toggle is still disabled here unless the permission branch above enabled it,
				// so this sync normally leaves the subscription untouched.
				isFeatureEnabled = this.device.isGAEnabledIfPossible();
				if (this.guardianAngelToggle.isChecked() != isFeatureEnabled) 
					this.guardianAngelToggle.setChecked(isFeatureEnabled);
			}
		} else {
			// disable guardian angel feature due to missing availability
			this.guardianAngelIcon.setImageResource(R.drawable.icn_menu_schutzengel_off);
			// The toggle stays disabled and keeps its current checked state.
			this.guardianAngelText.setText(R.string.ga_no_network);
		}
		
		Log2.root.debug("device has topics %s", device.hasTopicSubscriptions());
		// A hidden section is set INVISIBLE and given zero height, so it takes no space while
		// staying in the layout.
		if (this.device.hasTopicSubscriptions()) {
			this.topicView.setVisibility(View.VISIBLE);
			this.topicView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		} else {
			this.topicView.setVisibility(View.INVISIBLE);
			this.topicView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		}

		// The plugin section is hidden as the topic section is, and shown while setPlugins has
		// handed over plugins.
		this.pluginView.setVisibility(View.INVISIBLE);
		// Reset to hidden first, then shown only when the adapter holds at least one plugin.
		this.pluginView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 0));
		if (!this.pluginAdapter.plugins.isEmpty()) {
			this.pluginView.setVisibility(View.VISIBLE);
			this.pluginView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		}

	}

	/**
	 * Serves both toggles. It also receives the programmatic setChecked calls from updateViews and
	 * onClick.
	 */
	@SuppressLint("MissingPermission")
	@Override
	public final void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
		if (buttonView == this.guardianAngelToggle) {
			// A missing device or a disabled toggle makes the change a display-only sync.
			if ((null == this.device) || (!this.guardianAngelToggle.isEnabled()))
				return;
			final Subscription subscription = this.device.getSubscription(0, 0);
			// Acts only when the stored subscription state differs from the toggle. Matching
			// states return at once, which stops a sync from updateViews from saving again or
			// re-requesting permissions.
			if (!(subscription.isEnabled() == isChecked)) {
				subscription.setEnabled(isChecked);
				this.device.setGAEnabledIfPossible(isChecked);
				ProfileManager.getInstance(getContext()).saveSubscriptionLocally(subscription);
			} else
				return;
			// Turning the feature on requires location permissions. Each Single is deferred, so no
			// check or request runs until subscribe.
			if (isChecked) {
				final DrawerSingleCallable finishCallable = new DrawerSingleCallable(this, 0);
				final Single<Boolean> finishSource = Single.defer(finishCallable);
				final DrawerSingleCallable foregroundCallable = new DrawerSingleCallable(this, 1);
				final Single<Boolean> foregroundSource = Single.defer(foregroundCallable);

				Single permissionsGranted;
				// From API 30 (R) the platform grants background location only in a separate
				// request after foreground location.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
				{
					// foreground location first, background location afterwards
					String[] permissions1 = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
					String[] bg = {ACCESS_BACKGROUND_LOCATION};
					// any succeeds when at least one of coarse or fine is held. all succeeds only
					// when background location is held.
					final Single<Boolean> any = PermissionsManager.createAnyOf(this.permissions.checkPermissions(1, permissions1), permissions1);
					final Single<Boolean> all = PermissionsManager.createAllOf(this.permissions.checkPermissions(1, bg), bg);
					final PermissionRequestCallable foregroundRequest = new PermissionRequestCallable(this, foregroundSource, permissions1, 0);
					final Single<Boolean> foregroundRequestSource = Single.defer(foregroundRequest);
					final DrawerPermissionsCallable backgroundRequest = new DrawerPermissionsCallable(this, finishSource, bg);
					final Single<Boolean> backgroundRequestSource = Single.defer(backgroundRequest);
					// background granted: done; foreground granted: ask for background; else ask for
					// foreground first and then for background
					permissionsGranted = all.flatMap(bgGranted -> bgGranted ? Single.just(Boolean.TRUE) : any.flatMap(fgGranted -> fgGranted ? backgroundRequestSource
							: foregroundRequestSource.flatMap(granted -> granted ? backgroundRequestSource : Single.just(Boolean.FALSE))));
				}
				else
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
				{
					// On API 29 all three permissions are checked and requested together.
					String[] permissions1 = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION, ACCESS_BACKGROUND_LOCATION};
					final Single<Boolean> all = PermissionsManager.createAllOf(this.permissions.checkPermissions(1, permissions1), permissions1);
					final PermissionRequestCallable request = new PermissionRequestCallable(this, finishSource, permissions1, 1);
					final Single<Boolean> requestSource = Single.defer(request);
					final PermissionFlatMapper mapper = new PermissionFlatMapper(requestSource, 0);
					permissionsGranted = all.flatMap(mapper);
				}
				else
				{
					// Below API 29 there is no background permission, so only coarse and fine are
					// checked and requested.
					String[] permissions1 = {ACCESS_COARSE_LOCATION, ACCESS_FINE_LOCATION};
					final Single<Boolean> all = PermissionsManager.createAllOf(this.permissions.checkPermissions(1, permissions1), permissions1);
					final Single<Boolean> requestSource = Single.defer(() -> PermissionsManager.createAllOf(this.permissions.checkPermissions(2, permissions1), permissions1));
					final DispatchingCallback mapper = new DispatchingCallback(9, requestSource);
					permissionsGranted = all.flatMap(mapper);
				}
				// RequestCallback receives the final boolean together with the subscription, and
				// AppCallbacks receives any error.
				permissionsGranted.subscribe(new RequestCallback(this, 1, subscription),
                                new AppCallbacks(1));
			} else {
				// Switching off stops the location updates, sends the subscription to
				// ProfileService with the put-subscription action, and refreshes the views.
				RequestCallback.stopLocationUpdates(getContext(), new AppCallbacks(17));
				Context context = DrawerSettingsView.this.getContext();
				Intent intent = new Intent("de.fraunhofer.fokus.android.telderio.service.ProfileService.ACTION_PUTSUBSCRIPTION", null, context, ProfileService.class);
				intent.putExtra("subscription", subscription);
				context.startService(intent);
				updateViews();
			}
		} else if (buttonView == this.criticalAlertsToggle) {
			Context context = getContext();
			// Written on every change, including the uncheck that updateViews triggers.
			context.getSharedPreferences("notification:manager", Context.MODE_PRIVATE).edit().putBoolean("critical_alerts", isChecked).apply();
			Log2.root.debug("optionSelected: critical alerts is checked %s", isChecked);
			if (isChecked) {
				// if we need to show the warning dialog
				Log2.root.debug("optionSelected: critical alerts is checked");
				final NotificationRingerHelper ringerHelper = NotificationRingerHelper.getInstance(context);
				boolean dndLevelNeedsToBeSet = !ringerHelper.canBypassDnd();
				boolean policyNeedsToBeSet = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
						&& !((NotificationManager) ringerHelper.appContext.getSystemService(Context.NOTIFICATION_SERVICE)).isNotificationPolicyAccessGranted();
				Log2.root.debug("optionSelected: critical alerts needs policy settings %s, dnd settings %s", policyNeedsToBeSet, dndLevelNeedsToBeSet);
				// The dialog appears only on API 23 and above, and only when DND bypass or policy
				// access is missing.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && (policyNeedsToBeSet || dndLevelNeedsToBeSet)) {
					// display dialog with some remarks
					final int numberOfMessages = (dndLevelNeedsToBeSet ? 1 : 0 ) + (policyNeedsToBeSet ? 1 : 0 );
					final int messageId = numberOfMessages == 1 ? R.string.alert_criticalalerts_message_1 : R.string.alert_criticalalerts_message_2;
					Resources resources = getResources();
					final String dndMessage = resources.getString( dndLevelNeedsToBeSet ?
							R.string.alert_criticalalerts_message_dnd : R.string.alert_criticalalerts_message_policy);
					final String policyMessage = (dndLevelNeedsToBeSet && numberOfMessages > 1) ? resources.getString(R.string.alert_criticalalerts_message_policy) : null;
					final String message = resources.getString(messageId, dndMessage , policyMessage);
					// Needs an Activity context. The builder uses this.activity, which stays null
					// unless the constructor context or setActivity supplied one.
					final AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
					builder.setTitle(R.string.alert_criticalalerts_title);
					builder.setMessage(message);
					// Not cancelable, so the dialog closes only through one of its two buttons.
					builder.setCancelable(false);
					builder.setPositiveButton(R.string.alert_dialog_btn_advance, new DrawerClickListener(0, this));
					builder.setNegativeButton(R.string.alert_dialog_btn_edit, new NotificationSettingsClickListener(this, dndLevelNeedsToBeSet) );
					final AlertDialog alert = builder.create();
					alert.show();
				}
			}
		}
	}

	@Override
	public final void onClick(final View view) {
		if (view == this.guardianAngelView) {
			Log2.root.verbose("clicked on guardian angel view");
			final LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
			boolean isFeatureEnabled = locationManager != null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			// With the network location provider off, the guardian angel row opens the system
			// location settings. Otherwise it selects subscription page type 0, index 0.
			if (!isFeatureEnabled) {
				final Activity activity = this.activity;
				Intent myIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
				if (null != activity)
					activity.startActivity(myIntent);
			} else
				((MainActivity) this.itemClickListener).selectSubscriptionPage(0, 0);
		} else {
			Log2.root.verbose("clicked on critical alerts view");
			// Flipping the toggle routes the change through onCheckedChanged, the same path as
			// tapping the switch.
			this.criticalAlertsToggle.setChecked(! this.criticalAlertsToggle.isChecked());
		}
	}

	/**
	 * Binds the inflated children; device is still null, so updateViews only sets up the critical
	 * alerts row and returns.
	 */
	@Override
	public final void onFinishInflate() {
		super.onFinishInflate();
		initViews();
		updateViews();
	}

	@Override
	public final void onItemClick(final AdapterView<?> l, final View view, final int position, final long id) {
		Log2.root.verbose("onItemClick(" + position + " )");
		if (l == this.placeList) {
			Log2.root.debug("onPlaceItemClick:" + view + ", " + position);
			if (this.itemClickListener != null) {
				// Rows react only when itemClickListener is set.
				if (position == this.placeList.getAdapter().getCount() - 1) {
					final MainActivity mainActivity = (MainActivity) this.itemClickListener;
					Log2.root.debug("onEditPlaces");
					mainActivity.closeDrawer();
					final Intent intent = new Intent(mainActivity, PlaceListActivity.class);
					mainActivity.prepareMapIntent(intent, 7);
					mainActivity.startActivity(intent);
				} else
					((MainActivity) this.itemClickListener).selectSubscriptionPage(1, position);
			}
		} else if (l == this.topicList) {
			Log2.root.debug("onTopicItemClick:" + view + ", " + position);
			if (this.itemClickListener != null) {
				if (position == this.topicList.getAdapter().getCount() - 1) {
					final MainActivity mainActivity = (MainActivity) this.itemClickListener;
					Log2.root.debug("onEditTopics");
					mainActivity.closeDrawer();
					final Intent intent = new Intent(mainActivity, TopicListActivity.class);
					mainActivity.prepareMapIntent(intent, 7);
					mainActivity.startActivity(intent);
				} else
					((MainActivity) this.itemClickListener).selectSubscriptionPage(2, position);
			}
		} else if (l == this.pluginList) {
			Log2.root.debug("onPluginItemClick:" + view + ", " + position);
			if (this.itemClickListener != null) {
				if (position == this.pluginList.getAdapter().getCount() - 1) {
					final MainActivity mainActivity = (MainActivity) this.itemClickListener;
					Log2.root.debug("onEditPlugins");
					mainActivity.closeDrawer();
					mainActivity.startActivity(new Intent(mainActivity, PluginListActivity.class));
				} else {
					final MainActivity mainActivity = (MainActivity) this.itemClickListener;
					mainActivity.startActivity(new Intent(mainActivity, PluginDetailsActivity.class));
				}
			}
		} else if (l == this.extrasList) {
			Log2.root.debug("onExtraItemClick:%s", position);
			if (this.itemClickListener != null) {
				// Recovers the action key that initViews stored in each extras map.
				final Map item = (Map) extrasList.getAdapter().getItem(position);
				final String action = (String) item.get("action");
				if ("feedback".equals(action)) {
					final MainActivity mainActivity = (MainActivity) this.itemClickListener;
					Log2.root.debug("onFeedback");
					mainActivity.closeDrawer();
					Activity callingActivity = null;
					PackageInfo packageInfo;
					// If the own package cannot be found, the version name falls back to the
					// "unknown" string and the version code to 0.
					try {
						packageInfo = mainActivity.getPackageManager().getPackageInfo(mainActivity.getPackageName(), 0);
					} catch (PackageManager.NameNotFoundException e) {
						Log2.root.errorWithException(e, "Could not read package info");
						packageInfo = null;
					}
					final String model = Build.MODEL;
					final String apiLevel = String.valueOf(Build.VERSION.SDK_INT);
					final String appId = DeviceInfo.getDeviceId(mainActivity);
					final String versionName = packageInfo != null ? packageInfo.versionName
							: mainActivity.getResources().getString(R.string.unknown);
					final int versionCode = packageInfo != null ? packageInfo.versionCode : 0;
					// Plain-text body: version name and code, the first 10 characters of the
					// device id, the device model and the API level.
					final String text = mainActivity.getResources().getString(R.string.app_version) + ": " + versionName
							+ " (" + versionCode + ")\n"
							+ mainActivity.getResources().getString(R.string.label_app_id) + ": " + appId.substring(0, 10) + "\n"
							+ mainActivity.getResources().getString(R.string.device) + ": " + model + " ("
							+ mainActivity.getResources().getString(R.string.api) + ' ' + apiLevel + ")\n";

					// share intent with the calling package and activity attached
					final Intent intent = new Intent().setAction(Intent.ACTION_SEND);
					// Both the androidx and the support-library key variants are set, so a
					// receiver reading either one finds the calling package.
					intent.putExtra("androidx.core.app.EXTRA_CALLING_PACKAGE", mainActivity.getPackageName());
					intent.putExtra("android.support.v4.app.EXTRA_CALLING_PACKAGE", mainActivity.getPackageName());
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
					// Unwraps ContextWrapper layers until it reaches an Activity, whose component
					// name is attached below.
					for (Context context = mainActivity; context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
						if (context instanceof Activity) {
							callingActivity = (Activity) context;
							break;
						}
					}
					if (callingActivity != null) {
						final ComponentName componentName = callingActivity.getComponentName();
						intent.putExtra("androidx.core.app.EXTRA_CALLING_ACTIVITY", componentName);
						intent.putExtra("android.support.v4.app.EXTRA_CALLING_ACTIVITY", componentName);
					}
					intent.putExtra(Intent.EXTRA_TEXT, (CharSequence) text);
					intent.setType("text/plain");
					intent.putExtra(Intent.EXTRA_EMAIL,
							new String[] { mainActivity.getResources().getString(R.string.support_mail_address) });
					intent.putExtra(Intent.EXTRA_SUBJECT,
							mainActivity.getResources().getString(R.string.support_mail_subject));
					final CharSequence chooserTitle = mainActivity.getText(R.string.support_mail_chooser_title);
					intent.setAction(Intent.ACTION_SEND);
					// Strips any stream extra and clip data, so the mail goes out as text only.
					intent.removeExtra(Intent.EXTRA_STREAM);
					intent.setClipData(null);
					// The chooser lets the user pick the mail app.
					mainActivity.startActivity(Intent.createChooser(intent, chooserTitle));
					return;
				}
				if ("info".equals(action)) {
					final MainActivity mainActivity = (MainActivity) this.itemClickListener;
					Log2.root.debug("onInfo");
					mainActivity.closeDrawer();
					final Intent intent = new Intent(mainActivity, InfoActivity.class);
					// The info screen also shows only the first 10 characters of the device id.
					final String appId = DeviceInfo.getDeviceId(mainActivity).substring(0, 10);
					final Date validTo = DeviceInfo.getLicenceEndTime(mainActivity);
					// valid_to is added only when a licence end time is known.
					if (validTo != null)
						intent.putExtra("valid_to", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'").format(validTo));
					intent.putExtra("AppID", appId);
					mainActivity.startActivity(intent);
				}
			}
		}
	}

	@Override
	public final void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		if (visibility == View.VISIBLE) {
			updateViews();
		}
	}

	/**
	 * Expects a non-null device, because device.copy() is called whenever the adapters exist.
	 * Before initViews has run it only stores the device and calls updateViews.
	 */
	public void setDevice(final Device device) {
		Log2.root.verbose("setDevice( " + device + " ); placeAdapter = " + this.placeAdapter + "; topicsAdapter = " + this.topicAdapter);
		this.device = device;
		if (null != this.placeAdapter) {
			this.placeAdapter.device = device.copy();
			this.placeAdapter.notifyDataSetChanged();
			setListViewHeightBasedOnChildren(placeList);
		}
		if (null != this.topicAdapter) {
			this.topicAdapter.device = device.copy();
			this.topicAdapter.notifyDataSetChanged();
			setListViewHeightBasedOnChildren(topicList);
		}
		updateViews();
	}

	/**
	 * Requires initViews to have run, since pluginAdapter is used without a null check.
	 * this.plugins accumulates across calls, while the adapter shows only the list from the latest
	 * call.
	 */
	public void setPlugins(List<Plugin> plugins) {
		Log2.root.debug("setPlugins (%s)", plugins);
		this.plugins.addAll(plugins);
		this.pluginAdapter.updatePlugins(plugins);
		setListViewHeightBasedOnChildren(pluginList);
		updateViews();
	}

	/**
	 * Replaces the activity taken from the constructor context. The dialog and the location
	 * settings intent use this value.
	 */
	public void setActivity(final Activity activity) {
		this.activity = activity;
	}

	/**
	 * The listener must be a MainActivity for the click handlers' casts to succeed.
	 */
	public void setOnItemClickListener(final DrawerItemClickListener listener) {
		this.itemClickListener = listener;
	}
}
