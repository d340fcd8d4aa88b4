/*
 * Shows the alerts of one topic in a list and opens the details screen for a tapped row. onCreate
 * reads the topic id, provider id and token extras, binds an AlertAdapter and creates the
 * OperationManager that onDestroy closes. Each onResume submits an alert task and a topic
 * description task to that manager, handing their callbacks this activity. The adapter shows
 * whatever array sits in its public alerts field; tapping row n passes the id of alerts[n] plus
 * the same three extras on to AlertDetailsActivity.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.fetch.OperationManager;
import app.fetch.ProviderAlertsTask;
import app.fetch.Request;
import app.fetch.TopicDescriptionTask;
import app.log.Log2;
import app.alert.ResourceUtil;
import app.ui.detail.TopicAlertsCallback;
import app.ui.detail.TopicLabelCallback;
import profile.ProfileManager;
import util.DensityUtils;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.Alert;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

public class TopicAlertListActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	public AlertAdapter adapter;
	public ActionBar actionBar;
	public ListView listView;
	public OperationManager requestManager;
	public String providerId;
	public String topicId;
	public String token;

	/**
	 * For the content type "warning" the shared icon map is keyed by severity, for any other type
	 * by the content type itself. A key absent from the map yields null, and unboxing that to int
	 * throws a NullPointerException.
	 */
	public static int getIconResource(final String contentType, final String severity) {

		final HashMap<String, Integer> iconResources = DensityUtils.iconResources;
		if ("warning".equals(contentType)) {
			return iconResources.get(severity);
		}
		return iconResources.get(contentType);
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		Log2.root.debug("onCreate");
		setContentView(R.layout.activity_topicalertlist);

		// support actionBar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		listView = findViewById(R.id.list);
		// getStringExtra returns null for an absent extra, so all three ids can be null here and
		// are passed on as such.
		topicId = getIntent().getStringExtra("topicid");
		providerId = getIntent().getStringExtra("providerid");
		token = getIntent().getStringExtra("token");

		adapter = new AlertAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);

		// Created here and closed in onDestroy, so it outlives every onResume submission of this
		// activity instance.
		requestManager = OperationManager.createAnonymous();
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();
		requestManager.close();
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		Log2.root.debug("onItemClick: " + position);
		Intent intent = new Intent(this, AlertDetailsActivity.class);
		// The position indexes the adapter's array directly, so that array must be the one the
		// list is currently showing.
		intent.putExtra("alertid", adapter.alerts[position].getId());
		intent.putExtra("topicid", topicId);
		intent.putExtra("providerid", providerId);
		intent.putExtra("token", token);
		startActivity(intent);
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		Log2.root.debug("onOptionsItemSelected: " + item);

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onPause() {

		super.onPause();
		Log2.root.debug("onPause");
	}

	@Override
	public final void onResume() {

		super.onResume();
		Log2.root.debug("onResume");

		ProfileManager profileMgr = ProfileManager.getInstance(this);
		profileMgr.loadDevice();

		{
			ProviderAlertsTask task;
			// reuse the cached task for this topic, create and cache it otherwise
			synchronized (ProviderAlertsTask.class) {
				String key = Request.createKey(ProviderAlertsTask.class, topicId, null);
				task = (ProviderAlertsTask) Request.getCached(key);
				if (task == null) {
					task = new ProviderAlertsTask(this, topicId, providerId, token, null);
					Request.putCached(key, task);
				}
			}
			requestManager.submitWithHandler(task, 0L, new TopicAlertsCallback(this));
		}

		{
			TopicDescriptionTask task = TopicDescriptionTask.getInstance(this, topicId, providerId, token);
			requestManager.submitWithHandler(task, Long.MAX_VALUE, new TopicLabelCallback(this));
		}
	}

	/**
	 * Orders alerts by effective time, latest first: for effective values 100 and 200,
	 * compare(first, second) returns 1, so the alert at 200 sorts ahead. Equal values compare as
	 * 0.
	 */
	public static final class AlertDateComparator implements Comparator<Alert> {

		@Override
		public final int compare(Alert o1, Alert o2) {

			if (o1.getEffective() == o2.getEffective()) {

				return 0;
			} else if (o1.getEffective() < o2.getEffective()) {

				return 1;
			}
			return -1;
		}
	}

	/**
	 * Renders one row per alert in its alerts array; while the array is null the list is empty.
	 */
	public final class AlertAdapter extends BaseAdapter {

		public final LayoutInflater inflater;
		public Alert[] alerts;

		public AlertAdapter(Context context) {

			super();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final int getCount() {

			int count = 0;
			if (alerts != null) {
				count = alerts.length;
			}

			Log2.root.verbose("getCount --> " + count);
			return count;
		}

		@Override
		public final Object getItem(int position) {

			// No bounds check, so only positions from 0 to getCount() - 1 are valid.
			Object item = alerts[position];

			Log2.root.verbose("getItem at " + position + " --> " + item);
			return item;
		}

		@Override
		public final long getItemId(int position) {

			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			Log2.root.verbose("getView at " + position);
			View view = null;

			// A fresh row gets its child views looked up once and stored as a ViewHolder tag; a
			// recycled row already carries one.
			if (convertView == null) {

				view = inflater.inflate(R.layout.topicalertlist_item, null);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.background = view.findViewById(R.id.background);
				viewHolder.icon = view.findViewById(R.id.icon);
				viewHolder.label = view.findViewById(R.id.label);
				viewHolder.sublabel = view.findViewById(R.id.sublabel);
				viewHolder.time = view.findViewById(R.id.time);

				view.setTag(viewHolder);

			} else {

				view = convertView;
			}

			ViewHolder viewHolder = (ViewHolder) view.getTag();
			Alert alert = (Alert) getItem(position);

			// Rows whose layout has a background view show the type or severity icon behind an
			// event-code icon. Without it, the single icon view shows the type or severity icon.
			if (viewHolder.background != null) {
				viewHolder.background.setImageResource(getIconResource(alert.getContentType(), alert.getSeverity()));
				viewHolder.icon.setImageResource(DensityUtils.getEventIconResource(TopicAlertListActivity.this, alert.getEventCode()));
			} else {
				viewHolder.icon.setImageResource(getIconResource(alert.getContentType(), alert.getSeverity()));
			}

			{
				// Label fallback chain: the alert's event type, else the string resource named
				// "eventstring_" plus the event code, else the resource "eventstring_other".
				String label = alert.getEventCode();
				String eventString = alert.getEventType();

				if (eventString == null || eventString.isEmpty()) {
					eventString = ResourceUtil.getStringResourceByName2(TopicAlertListActivity.this, "eventstring_" + label);
					if (eventString == null || eventString.length() == 0) {
						eventString = ResourceUtil.getStringResourceByName2(TopicAlertListActivity.this, "eventstring_other");
					}
				}

				viewHolder.label.setText(eventString);
				// Bold marks rows that can be acknowledged and are still unread; every other row
				// is set back to normal, which a recycled row needs.
				boolean isUnacknowledged = alert.isAcknowledgeable() && !alert.isRead();
				viewHolder.label.setTypeface(null, isUnacknowledged ? Typeface.BOLD : Typeface.NORMAL);
			}

			viewHolder.sublabel.setText(alert.getHeadline());

			{
				Resources resources = TopicAlertListActivity.this.getResources();
				// The effective value is multiplied by 1000 to get milliseconds, so it is treated
				// as seconds; 90 becomes 90000.
				final long time = alert.getEffective() * 1000L;

				// Three boundaries are built by DensityUtils.truncateToDay from now, one day back
				// and two days back.
				Calendar today = Calendar.getInstance();
				DensityUtils.truncateToDay(today);
				Calendar yesterday = Calendar.getInstance();
				yesterday.add(Calendar.DAY_OF_YEAR, -1);
				DensityUtils.truncateToDay(yesterday);
				Calendar dbyesterday = Calendar.getInstance();
				dbyesterday.add(Calendar.DAY_OF_YEAR, -2);
				DensityUtils.truncateToDay(dbyesterday);

				CharSequence text;
				// The comparisons are strict, so a time exactly on a boundary falls into the older
				// bucket. Today shows a short clock time, then the "yesterday" and "dbyesterday"
				// texts, and anything older shows dd.MM.yyyy. An empty "dbyesterday" text also
				// falls back to the date.
				if (time > today.getTimeInMillis()) {
					text = DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date(time));
				} else if (time > yesterday.getTimeInMillis()) {
					text = resources.getText(R.string.yesterday);
				} else if (time > dbyesterday.getTimeInMillis()) {
					text = resources.getText(R.string.dbyesterday).toString();
					if (text.toString().length() <= 0) {
						text = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(time));
					}
				} else {
					text = new SimpleDateFormat("dd.MM.yyyy", Locale.getDefault()).format(new Date(time));
				}

				viewHolder.time.setText(text);
			}

			return view;
		}

		/**
		 * Caches the row's child views; background stays null when the inflated layout has no such
		 * view.
		 */
		public final class ViewHolder {

			public ImageView background;
			public ImageView icon;
			public TextView label;
			public TextView sublabel;
			public TextView time;
		}
	}
}
