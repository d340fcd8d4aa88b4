/*
 * Lists the stored device's subscriptions, each row with an enable toggle and a remove button, and
 * shows unmet notification requirements. The Device loaded from ProfileManager is shared by the
 * activity and the adapter, and refresh reloads it for both. Toggling a row submits a
 * SubscriptionSyncTask. Removing one submits a ProviderSync task and runs a TopicLoader and a
 * TopicSaver on the subscription's topic id; when the TopicSaver succeeds, updateViews runs again.
 * Row controls carry their position as a tag, so the activity can serve as the one listener for
 * every row.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.feedback.ActionClickListener;
import app.fetch.OperationManager;
import app.fetch.ProviderSync;
import app.fetch.Request;
import app.fetch.SubscriptionSyncTask;
import app.log.Log2;
import app.notification.NotificationRingerHelper;
import app.support.PermissionsManager;
import app.task.CompletionHandler;
import profile.ProfileManager;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;
import de.fraunhofer.fokus.android.telderio.content.TopicLoader;
import de.fraunhofer.fokus.android.telderio.content.TopicSaver;
import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.views.AppRequirementsCardView;

import java.lang.ref.WeakReference;

public class TopicListActivity extends AppCompatActivity implements View.OnClickListener, AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener {

	public SubscriptionAdapter adapter;
	public Device device;
	public AppRequirementsCardView requirementsView;
	public TextView emptyText;
	public ListView listView;
	public OperationManager requestManager;
	/**
	 * Bit flags from NotificationRingerHelper.checkRequirements, or 0 when the device wants no
	 * notifications.
	 */
	public int requirements = 0;
	public PermissionsManager permissionHelper;

	public final void updateViews() {

		// With no device loaded, the views keep whatever state they already have.
		if (device != null) {

			// Uses the same argument 2 as the adapter, so the empty hint shows exactly when the
			// list has no rows.
			if (device.getSubscriptionCount(2) == 0) {

				emptyText.setVisibility(View.VISIBLE);
				listView.setVisibility(View.INVISIBLE);
			} else {

				emptyText.setVisibility(View.INVISIBLE);
				listView.setVisibility(View.VISIBLE);
			}

			// Reset first, so that once notifications are no longer wanted no stale requirement is
			// shown.
			requirements = 0;

			if (device.wantsNotifications(2)) {

				requirements = NotificationRingerHelper.checkRequirements(this, "0:warnings:notification:channel:v2");
			}
			
			// The mask 0xd keeps bits 0, 2 and 3 and drops bit 1: flags 0xF show as 0xD, and a
			// lone 0x2 shows as nothing.
			requirementsView.setRequirements(requirements & 0xd);
		}
	}

	/**
	 * Reloads the followed topics after a change on the backend and shows them.
	 */
	public final void refresh() {

		// Touches the adapter and views, so it must run on the UI thread.
		device = ProfileManager.getInstance(this).loadDevice();
		adapter.device = device;
		adapter.notifyDataSetChanged();
		updateViews();
	}

	@Override
	public final void onCheckedChanged(CompoundButton buttonView, boolean checked) {

		// The position was stored by the adapter's getView when the row was last bound.
		int position = (Integer) buttonView.getTag(R.id.tagkey_position);
		Subscription subscription = (Subscription) listView.getAdapter().getItem(position);

		// getView calls setChecked on recycled rows, which can fire this listener. It sets the
		// position tag first, so the state compared here belongs to the right subscription and no
		// task is sent.
		if (subscription.isEnabled() != checked) {

			// The local subscription is changed before the sync task is built from it.
			subscription.setEnabled(checked);
			Request task = SubscriptionSyncTask.forSubscription(this, subscription);
			requestManager.submitWithHandler(task, task.ttl, new TopicListCallback(this));
		}
	}

	@Override
	public void onClick(View view) {

		int position = (Integer) view.getTag(R.id.tagkey_position);
		Log2.root.debug("onClick: position %s", position);
		Subscription subscription = (Subscription) listView.getAdapter().getItem(position);

		// Disabled so repeated taps cannot submit the removal twice; getView enables it again when
		// the row is rebound.
		view.setEnabled(false);

		Request task = ProviderSync.getInstance(this, subscription.getId());
		requestManager.submitWithHandler(task, task.ttl, new TopicListSuccessCallback(this));

		// delete the stored content of the removed topic

		final String topicId = subscription.getTopicId();
		Log2.root.debug("deleteTopic( " + topicId + " )");

		// The NoOpHandler ignores this task's outcome; only the TopicSaver below reports back.
		TopicLoader deleteTopicTask = new TopicLoader(new CompletionHandler.NoOpHandler<>(), ContentDatabase.getInstance(this), topicId);
		deleteTopicTask.execute();

		final String descriptionTopicId = subscription.getTopicId();
		CompletionHandler onDeleteTopicDescriptionCompleted = new CompletionHandler() {

			@Override
			public final void onSuccess2(Object result) {

				// runOnUiThread makes updateViews touch the views on the UI thread, whatever
				// thread reports success.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {

						updateViews();
					}
				});
			}

			@Override
			public final void onFailure2(Object result, Throwable err) {

				// On failure nothing is retried and the views stay as they are.
				Log2.root.debug("onClick: deleteTopicDescription: onFailure: could not remove topic subscription");
			}
		};

		Log2.root.debug("deleteTopicDescription( " + descriptionTopicId + " )");
		TopicSaver deleteTopicDescriptionTask = new TopicSaver(onDeleteTopicDescriptionCompleted, ContentDatabase.getInstance(this), descriptionTopicId);
		deleteTopicDescriptionTask.execute();
	}

	@Override
	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// do nothing on item clicks : rely on remove / toggle instead
	}

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_placelist);

		// support actionBar
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(true);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
		}

		emptyText = findViewById(R.id.text);
		listView = findViewById(R.id.list);

		requirementsView = findViewById(R.id.requirements);
		emptyText.setText(R.string.hint_add_topics);

		requirementsView.setOnClickListener(new ActionClickListener(this, 1));
		requirementsView.setNotificationChannelGroup(R.string.essential_channel_group_name);
		requirementsView.setNotificationChannel(R.string.warnings_channel_name);

		ProfileManager profileMgr = ProfileManager.getInstance(this);
		// The device has to be handed to the adapter below; until then getCount reports 0.
		device = profileMgr.loadDevice();

		adapter = new SubscriptionAdapter(this);
		listView.setAdapter(adapter);
		adapter.device = device;
		adapter.notifyDataSetChanged();
		requestManager = OperationManager.createAnonymous();
		permissionHelper = PermissionsManager.getInstance();
	}

	@Override
	public final void onDestroy() {

		super.onDestroy();
		requestManager.close();
	}

	@Override
	public final boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Results are forwarded to the shared PermissionsManager instance obtained in onCreate.
		permissionHelper.onRequestPermissionsResult(permissions, grantResults);
	}

	@Override
	public final void onResume() {

		// The manager is a shared instance, so each resume points it back at this activity; the
		// weak reference lets the activity be freed once it is gone. updateViews runs here so the
		// requirements view reflects settings changed while the activity was paused.
		permissionHelper.contextRef = new WeakReference<>(this);
		updateViews();
		super.onResume();
	}

	@Override
	public final void onPause() {

		super.onPause();
	}

	public final class SubscriptionAdapter extends BaseAdapter {

		public final LayoutInflater inflater;
		public Device device;

		public SubscriptionAdapter(Context context) {

			super();
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public final int getCount() {

			// A null device yields an empty list instead of failing.
			return device != null ? device.getSubscriptionCount(2) : 0;
		}

		@Override
		public final Object getItem(int position) {

			// Called only for positions below getCount, so device is non-null here.
			return device.getSubscription(2, position);
		}

		@Override
		public final long getItemId(int position) {

			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup parent) {

			View view = null;

			if (convertView == null) {

				view = inflater.inflate(R.layout.placelist_item, null);

				ViewHolder viewHolder = new ViewHolder();
				viewHolder.removeButton = view.findViewById(R.id.remove);
				viewHolder.label = view.findViewById(R.id.label);
				viewHolder.toggle = view.findViewById(R.id.toggle);
				// Listeners are attached once when a row is inflated; the activity tells rows
				// apart through the position tags set below.
				viewHolder.removeButton.setOnClickListener(TopicListActivity.this);
				viewHolder.toggle.setOnCheckedChangeListener(TopicListActivity.this);
				view.setTag(viewHolder);

			} else {

				view = convertView;
			}

			ViewHolder viewHolder = (ViewHolder) view.getTag();
			Subscription subscription = (Subscription) getItem(position);

			// Tags are rewritten on every bind, because a recycled view can move to a different
			// position.
			viewHolder.removeButton.setTag(R.id.tagkey_position, position);
			// onClick disabled the button of the row that was removed; this view may show another row now.
			viewHolder.removeButton.setEnabled(true);
			viewHolder.toggle.setTag(R.id.tagkey_position, position);
			viewHolder.label.setText(subscription.getLabel());
			viewHolder.toggle.setChecked(subscription.isEnabled());

			return view;
		}

		public final class ViewHolder {

			public ImageView removeButton;
			public TextView label;
			public CompoundButton toggle;
		}
	}
}
