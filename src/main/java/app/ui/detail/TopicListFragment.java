/*
 * Shows the device's type 2 subscriptions as a list of topics, each row with a label, a sublabel
 * reflecting the current alert count, and an icon. On resume the fragment submits an alert id
 * request for each such subscription and a description request for each topic not yet described.
 * The alert callbacks fill alertInfos and the icon tasks fill topicIcons, each notifying the
 * adapter, which reads these maps and topicDescriptions when it builds rows. A tap opens topic
 * details, the single alert, or the alert list, depending on the stored count.
 */
package app.ui.detail;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import app.fetch.OperationManager;
import app.fetch.ProviderAlertIdsTask;
import app.fetch.Request;
import app.fetch.TopicDescriptionTask;
import app.log.Log2;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.content.TopicDescription;
import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;
import de.fraunhofer.fokus.android.telderio.ui.PagerFragment;
import de.fraunhofer.fokus.android.telderio.ui.TopicAlertListActivity;
import de.fraunhofer.fokus.android.telderio.ui.TopicDetailsActivity;
import de.fraunhofer.fokus.android.telderio.ui.views.ExtViewPager;

import java.util.HashMap;

public final class TopicListFragment extends PagerFragment implements AdapterView.OnItemClickListener {
    /**
     * Alert ids received for one topic, plus the count used for display and navigation;
     * AlertIdsCallback passes the array length as the count.
     */
    public static final class AlertInfo {
        public final CharSequence[] alertIds;
        public final int alertCount;

        public AlertInfo(CharSequence[] alertIds, int alertCount) {
            super();
            this.alertIds = alertIds;
            this.alertCount = alertCount;
        }
    }

    /**
     * Adapter over the device copy it holds. It has no rows until setDevice gives it a device, and
     * it draws row text and icons from the enclosing fragment's maps.
     */
    public final class TopicListAdapter extends BaseAdapter {
        public Device device;
        public final LayoutInflater inflater;

        public TopicListAdapter(FragmentActivity activity) {
            super();
            this.inflater = (LayoutInflater) activity.getSystemService("layout_inflater");
        }

        @Override
        public int getCount() {
            // A null device reports zero rows, so the list never asks getItem for a row while no
            // device is held.
            int count = this.device != null ? this.device.getSubscriptionCount(2) : 0;
            Log2.root.verbose("getCount --> %d", new Object[]{Integer.valueOf(count)});
            return count;
        }

        @Override
        public Object getItem(int position) {
            Subscription subscription = this.device.getSubscription(2, position);
            Log2.root.verbose("getItem at " + position + " --> " + subscription, new Object[0]);
            return subscription;
        }

        @Override
        public long getItemId(int position) {
            return ((long) position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            Log2.root.verbose("getView at %d", new Object[]{Integer.valueOf(position)});
            // A new row is inflated only when no recycled view is given. Its child views are
            // looked up once and kept as a ViewHolder tag, so recycled rows skip findViewById.
            if (view == null) {
                view = this.inflater.inflate(R.layout.topiclist_item, null);
                ViewHolder holder = new ViewHolder();
                holder.icon = (ImageView) view.findViewById(R.id.icon);
                holder.label = (TextView) view.findViewById(R.id.label);
                holder.sublabel = (TextView) view.findViewById(R.id.sublabel);
                view.setTag(holder);
            }

            ViewHolder holder = (ViewHolder) view.getTag();
            Subscription subscription = (Subscription) this.getItem(position);
            TopicDescription description = (TopicDescription) TopicListFragment.this.topicDescriptions.get(subscription.getTopicId());
            // Without a description nothing is set, so the row keeps what a recycled view last
            // showed, or the layout defaults for a new view.
            if (description != null) {
                AlertInfo alertInfo = (AlertInfo) TopicListFragment.this.alertInfos.get(description.getId());
                holder.label.setText(description.getLabel());
                String sublabel = description.getSublabel();
                // The alert count replaces the description's sublabel: 0 gives the no-messages
                // text, 1 gives the single-warning text, and any other count gives the plural text
                // formatted with that count, for example 3 warnings. With no alert info yet, the
                // description's own sublabel stays.
                if (alertInfo != null) {
                    int alertCount = alertInfo.alertCount;
                    if (alertCount == 0) {
                        sublabel = TopicListFragment.this.getResources().getString(R.string.no_messages);
                    }
                    else if (alertCount == 1) {
                        sublabel = TopicListFragment.this.getResources().getString(R.string.x_warning, alertCount);
                    }
                    else {
                        sublabel = TopicListFragment.this.getResources().getString(R.string.x_warnings, alertCount);
                    }
                }

                holder.sublabel.setText(sublabel);
                // Rows whose alert info reports 0 alerts are greyed; a row still waiting for alert
                // info keeps the normal colours.
                if (alertInfo != null && alertInfo.alertCount == 0) {
                    int labelColor = TopicListFragment.this.getResources().getColor(R.color.dark_grey);
                    int sublabelColor = TopicListFragment.this.getResources().getColor(R.color.light_grey);
                    holder.label.setTextColor(labelColor);
                    holder.sublabel.setTextColor(sublabelColor);
                }
                else {
                    // The layout's colours, again for a recycled row that was greyed.
                    holder.label.setTextColor(0xFF000000);
                    holder.sublabel.setTextColor(0xFF333333);
                }

                HashMap topicIcons = TopicListFragment.this.topicIcons;
                Bitmap bitmap = (Bitmap) topicIcons.get(description.getId());
                // An icon missing from the cache is decoded from the description's embedded image
                // and cached under the description id, so later rows reuse it. When neither
                // exists, the placeholder is shown.
                if (bitmap == null) {
                    byte[] iconImage = description.getIconImage();
                    if (iconImage != null) {
                        bitmap = BitmapFactory.decodeByteArray(iconImage, 0, iconImage.length);
                        topicIcons.put(description.getId(), bitmap);
                    }
                }

                if (bitmap != null) {
                    holder.icon.setImageBitmap(bitmap);
                }
                else {
                    holder.icon.setImageResource(R.drawable.topic_icon_placeholder);
                }
            }

            return view;
        }

        /**
         * Stores the result of copy() only when the new device differs by equals, so changes made
         * later to the passed device do not reach the list until setDevice is called again. A null
         * clears a held device. Each real change notifies the list, and repeating the same device
         * does nothing.
         */
        public final void setDevice(Device device) {
            Log2.root.verbose("got device: %s", new Object[]{device});
            if (device != null) {
                if (!device.equals(this.device)) {
                    Log2.root.verbose("different device");
                    this.device = device.copy();
                    this.notifyDataSetChanged();
                }
            }
            else if (this.device != null) {
                Log2.root.verbose("removing device");
                this.device = null;
                this.notifyDataSetChanged();
            }
        }

        public final class ViewHolder {
            public ImageView icon;
            public TextView label;
            public TextView sublabel;
        }
    }

    public ListView listView;
    public static final int REQUEST_CODE = 0;
    public TopicListAdapter adapter;
    /**
     * onCreateView hands this device to the adapter when it is non-null; while it is null,
     * onResume requests nothing.
     */
    public Device device;
    public View emptyView;
    /**
     * Taken in onCreateView; onResume and updateTopicDescriptions submit through it, so they rely
     * on the view having been created.
     */
    public OperationManager topicLoader;
    /**
     * Keyed by topic id; updateTopicDescriptions skips any topic already present here.
     */
    public final HashMap topicDescriptions;
    public View rootView;
    /**
     * IconBitmapTask writes bitmaps under the topic id, while getView reads and writes them under
     * the description id.
     */
    public final HashMap topicIcons;
    /**
     * AlertInfo per topic id, written by addAlertInfo; a later result for the same topic replaces
     * the earlier one.
     */
    public final HashMap alertInfos;

    public TopicListFragment() {
        super();
        this.device = null;
        this.topicDescriptions = new HashMap();
        this.topicIcons = new HashMap();
        this.alertInfos = new HashMap();
    }

    /**
     * Called on the UI thread by AlertIdsCallback; it stores the info and notifies the adapter,
     * which onCreateView must already have created.
     */
    public static void addAlertInfo(TopicListFragment fragment, String topicId, CharSequence[] alertIds, int alertCount) {
        Log2.root.debug("addAlertInfo( " + topicId + ", " + alertCount + ":" + 0 + " )", new Object[0]);
        fragment.alertInfos.put(topicId, new AlertInfo(alertIds, alertCount));
        fragment.adapter.notifyDataSetChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        Log2.root.debug("onAttach( " + activity + " )", new Object[0]);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.rootView = inflater.inflate(R.layout.fragment_topics, container, false);
        this.emptyView = this.rootView.findViewById(R.id.text);
        this.listView = (ListView) this.rootView.findViewById(R.id.topics);
        this.adapter = new TopicListAdapter(this.getActivity());
        // A device set before the view existed is handed to the adapter now.
        if (this.device != null) {
            this.adapter.setDevice(this.device);
        }

        this.listView.setAdapter(this.adapter);
        this.listView.setOnItemClickListener(this);
        this.topicLoader = OperationManager.getShared();
        return this.rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log2.root.debug("onResume: %s", getUserVisibleHint());
        if (this.device != null && this.getActivity() != null) {
            // The empty view is shown (VISIBLE, 0) when there are no type 2 subscriptions, and
            // hidden (GONE, 8) otherwise.
            this.emptyView.setVisibility(this.device.getSubscriptionCount(2) <= 0 ? 0 : 8);
            Device device = this.device;
            int subscriptionCount = device.getSubscriptionCount(2);
            for (int i = 0; i < subscriptionCount; i++) {
                Subscription subscription = device.getSubscription(2, i);
                String subscriptionToken = device.getSubscriptionToken(subscription.getId());
                Log2.root.debug("updateAlertInfo( " + subscription + ", " + subscriptionToken + " )", new Object[0]);
                FragmentActivity activity = this.getActivity();
                String topicId = subscription.getTopicId();
                String providerId = subscription.getProviderId();
                Request request;
                // Reuse the cached alert id request of this topic or create and cache a new one
                synchronized (ProviderAlertIdsTask.class) {
                    // The key holds only the class and the topic id, so subscriptions sharing a
                    // topic share one request, even when their providers or tokens differ.
                    String key = Request.createKey(ProviderAlertIdsTask.class, topicId, null);
                    request = (ProviderAlertIdsTask) Request.getCached(key);
                    if (request == null) {
                        request = new ProviderAlertIdsTask(activity, topicId, providerId, subscriptionToken, null);
                        Request.putCached(key, request);
                    }
                }
                // Each subscription submits its alert id request with that request's own ttl.
                this.topicLoader.submitWithHandler(request, request.ttl, new AlertIdsCallback(this, activity, subscription));
            }

            // Descriptions are requested after all the alert requests have been submitted.
            this.updateTopicDescriptions(this.getActivity(), this.device);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log2.root.debug("onItemClick( " + position + " )", new Object[0]);
        FragmentActivity activity = this.getActivity();
        Subscription subscription = (Subscription) this.adapter.getItem(position);
        Intent intent;
        AlertInfo alertInfo = (AlertInfo) this.alertInfos.get(subscription.getTopicId());
        // The destination follows the stored alert count: none or unknown opens topic details,
        // exactly 1 opens that alert by its first id, and more opens the alert list, so a count of
        // 3 goes to TopicAlertListActivity. Every intent carries the provider id, the topic id and
        // the subscription token.
        if (alertInfo == null || alertInfo.alertCount <= 0) {
            intent = new Intent(activity, TopicDetailsActivity.class);
            intent.putExtra("providerid", subscription.getProviderId());
            intent.putExtra("topicid", subscription.getTopicId());
            intent.putExtra("token", this.device.getSubscriptionToken(subscription.getId()));
        }
        else if (alertInfo.alertCount == 1) {
            intent = new Intent(activity, AlertDetailsActivity.class);
            intent.putExtra("alertid", alertInfo.alertIds[0]);
            intent.putExtra("providerid", subscription.getProviderId());
            intent.putExtra("topicid", subscription.getTopicId());
            intent.putExtra("token", this.device.getSubscriptionToken(subscription.getId()));
        }
        else {
            intent = new Intent(activity, TopicAlertListActivity.class);
            intent.putExtra("providerid", subscription.getProviderId());
            intent.putExtra("topicid", subscription.getTopicId());
            intent.putExtra("token", this.device.getSubscriptionToken(subscription.getId()));
        }

        this.startActivity(intent);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    @Override
    public void onPageScrolled(int position, float offset, int offsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The page is logged only while the fragment is marked visible to the user.
        if (getUserVisibleHint()) {
            Log2.root.debug("onPageSelected: %d", new Object[]{Integer.valueOf(position)});
        }
    }

    @Override
    public void setParentPager(ExtViewPager pager) {
        Log2.root.debug("setting parent pager", new Object[0]);
        pager.addOnPageChangeListener(this);
    }

    /**
     * Throws on a null activity before any request is made, and needs a non-null device. For each
     * type 2 subscription whose topic has no description yet, it gets a description task for the
     * topic, provider and token. It submits that task with a ttl of Long.MAX_VALUE and a
     * TopicListDescriptionCallback for the result.
     */
    public final void updateTopicDescriptions(FragmentActivity activity, Device device) {
        Log2.root.debug("updateTopicDescriptions( %s, %s )", new Object[]{activity, device});
        if (activity == null) {
            throw new NullPointerException("activity == null");
        }

        int subscriptionCount = device.getSubscriptionCount(2);
        int i = 0;
        while (i < subscriptionCount) {
            Subscription subscription = device.getSubscription(2, i);
            // Only topics missing from topicDescriptions are requested; a topic already present is
            // not fetched again here.
            if (!this.topicDescriptions.containsKey(subscription.getTopicId())) {
                String subscriptionToken = device.getSubscriptionToken(subscription.getId());
                Log2.root.debug("updateTopicDescription( " + activity + ", " + subscription + ", " + subscriptionToken + " )", new Object[0]);
                TopicDescriptionTask task = TopicDescriptionTask.getInstance(activity, subscription.getTopicId(), subscription.getProviderId(), subscriptionToken);
                this.topicLoader.submitWithHandler(task, Long.MAX_VALUE, new TopicListDescriptionCallback(this, activity, subscription, subscriptionToken));
            }

            ++i;
        }
    }
}
