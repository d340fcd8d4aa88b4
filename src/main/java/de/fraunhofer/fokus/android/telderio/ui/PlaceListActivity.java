/*
 * Shows the device's subscribed places in a list, one row per subscription with a label, an on/off
 * toggle and an image button, and opens AddPlaceActivity to add a place. The activity loads a copy
 * of the device from ProfileManager and hands that same copy to its inner adapter, so the rows,
 * the empty view, the add action and the requirements card all read one snapshot. Toggle changes,
 * button taps and a returned new place each become a Request submitted to the activity's
 * OperationManager together with a callback. onCreate builds the views, adapter, queue and
 * permission helper that the later handlers use, and onDestroy closes the queue.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.fetch.OperationManager;
import app.fetch.PlaceRequests;
import app.fetch.ProviderSync;
import app.fetch.Request;
import app.fetch.SubscriptionSyncTask;
import app.log.Log2;
import app.notification.NotificationRingerHelper;
import app.support.PermissionsManager;
import app.util.config.ClickHandler;
import profile.ProfileManager;

import com.google.android.gms.maps.model.LatLng;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.profile.Device;
import de.fraunhofer.fokus.android.telderio.profile.Subscription;
import de.fraunhofer.fokus.android.views.AppRequirementsCardView;

import java.lang.ref.WeakReference;

public class PlaceListActivity extends AppCompatActivity
        implements
        View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{

    /**
     * Stays null unless the starting intent carries "coords"; it is forwarded to AddPlaceActivity
     * only when set.
     */
    public LatLng center = null;
    /**
     * Default zoom, kept when the starting intent has no "zoom" extra and always forwarded to
     * AddPlaceActivity.
     */
    public int zoom = 7;
    /**
     * Null until onCreateOptionsMenu runs; updateAddButton does nothing while it is null.
     */
    public Menu menu;

    public TextView emptyView;
    public ListView list;
    public PlaceListAdapter adapter;
    /**
     * The activity's own copy of the loaded device, shared by reference with the adapter; null
     * when nothing was loaded.
     */
    public Device device;

    public AppRequirementsCardView requirementsCard;
    /**
     * Recomputed on every updateViews call, so it never keeps flags from an earlier check.
     */
    public int notificationFlags = 0;

    public PermissionsManager permissionHelper;
    /**
     * Created in onCreate and closed in onDestroy; every request this screen sends goes through
     * it.
     */
    public OperationManager requestQueue;


    /**
     * updateViews and onCreateOptionsMenu both call this, so whichever of the two runs last sets
     * the add action's visibility.
     */
    public final void updateAddButton() {
        if ((device == null) || (menu == null))
        {
            return;
        }

        // The limit is 7 for getSubscriptionCount(1): a count of 6 keeps the add action visible, 7
        // or more hides it.
        boolean disabled = (device.getSubscriptionCount(1) >= 7);
        MenuItem add = menu.findItem(R.id.action_add);
        add.setVisible(!disabled);
    }

    /**
     * Does nothing while device is null, so the empty view, list and card keep whatever state they
     * already had.
     */
    public final void updateViews() {
        if (this.device != null)
        {
            // Exactly one of the hint text and the list is visible at a time, chosen by whether
            // the count is zero.
            if (device.getSubscriptionCount(1) == 0) {
                emptyView.setVisibility(View.VISIBLE);
                list.setVisibility(View.INVISIBLE);
            } else {
                emptyView.setVisibility(View.INVISIBLE);
                list.setVisibility(View.VISIBLE);
            }


            // Reset first so that a device without notifications leaves the card with 0.
            notificationFlags = 0;
            if (this.device.wantsNotifications(1))
            {
                notificationFlags = NotificationRingerHelper.checkRequirements(this, "0:warnings:notification:channel:v2");
            }
            // 0xd is binary 1101, so only bits 0, 2 and 3 of the flags reach the card; for example
            // flags 0x7 become 0x5.
            requirementsCard.setRequirements(notificationFlags & 0xd);

            updateAddButton();
        }
    }


    /**
     * A copy, so the list never reads the device a worker changes meanwhile; null stays null.
     */
    public static Device copyOf(final Device device) {
        return (device != null) ? device.copy() : null;
    }

    /**
     * Rereads the device after a change went to the backend and shows it.
     */
    public final void refresh() {
        this.device = copyOf(ProfileManager.getInstance(this).loadDevice());
        // The adapter gets the same new reference, so after notifyDataSetChanged its getCount and
        // getItem read the fresh copy.
        adapter.device = this.device;
        adapter.notifyDataSetChanged();
        updateViews();
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 0 is the one onOptionsItemSelected uses when it starts AddPlaceActivity.
        switch (requestCode) {
            // Handle place results
            case 0:
                if (resultCode == RESULT_OK) {
                    Log2.root.debug("onActivityResult adding a new subscription");

                    // Under RESULT_OK the result intent must carry extras; the new place is not
                    // added to the local copy here, and SubscriptionCallback receives the outcome
                    // of the request.
                    Bundle extras = data.getExtras();
                    String label = extras.getString("label");
                    float[] coords = extras.getFloatArray("coords");


                    Request request = PlaceRequests.create(this, label, coords, true);
                    requestQueue.submitWithHandler(request, request.ttl, new SubscriptionCallback(this));
                }
        }

        // super runs for every request code, including the handled code 0.
        super.onActivityResult(requestCode, resultCode, data);
    }


    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The position comes from the tag getView writes on every bind, so it matches the row the
        // recycled view currently shows.
        int position = (Integer) buttonView.getTag(R.id.tagkey_position);
        Log2.root.debug("onCheckedChanged: position %s", position);

        Adapter adapter = list.getAdapter();
        Subscription item = (Subscription) adapter.getItem(position);

        // getView calls setChecked while binding a row, which can fire this listener; at that
        // point the item already has the same value, so the comparison skips sending a request.
        if (item.isEnabled() != isChecked)
        {
            // The item in the local copy is changed in place before the sync request is built from
            // it.
            item.setEnabled(isChecked);
            /* any user interaction - initiate immediate sync */
            Request request = SubscriptionSyncTask.forSubscription(this, item);
            requestQueue.submitWithHandler(request, request.ttl, new BooleanCallback(this));
        }
    }

    @Override
    public void onClick(View view)
    {
        int position = (Integer) view.getTag(R.id.tagkey_position);
        Log2.root.debug("onClick: position %s", position);
        Adapter adapter = list.getAdapter();
        Subscription item = (Subscription) adapter.getItem(position);

        // disable view while sending the request
        view.setEnabled(false);
        // The request is built from the subscription's id alone; BooleanCallback receives the
        // outcome.
        Request request = ProviderSync.getInstance(this, item.getId());
        requestQueue.submitWithHandler(request, request.ttl, new BooleanCallback(this));
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_placelist);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        ActionBar ab = getSupportActionBar();
        if (ab != null)
        {
            ab.setDisplayShowHomeEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setHomeButtonEnabled(true);
        }

        emptyView = (TextView) findViewById(R.id.text);

        list = (ListView) findViewById(R.id.list);

        requirementsCard = (AppRequirementsCardView) findViewById(R.id.requirements);
        requirementsCard.setOnClickListener(new ClickHandler(this, 3));
        requirementsCard.setNotificationChannelGroup(R.string.essential_channel_group_name);
        requirementsCard.setNotificationChannel(R.string.warnings_channel_name);

        ProfileManager profileManager = ProfileManager.getInstance(this);
        // The device is loaded before the adapter is created so the adapter can be handed the same
        // copy right after.
        this.device = copyOf(profileManager.loadDevice());

        adapter = new PlaceListAdapter(this);
        list.setAdapter(adapter);

        adapter.device = this.device;
        adapter.notifyDataSetChanged();

        // set map vars
        final Bundle extras = getIntent().getExtras();
        Log2.root.debug("onCreate: got intent bundle: %s", extras);

        // Center and zoom from the caller are passed on to AddPlaceActivity. If extras exist but
        // lack "zoom", the default 7 stays.
        if (extras != null) {
            // A bundle without "coords" gives null here, which leaves center null.
            center = extras.getParcelable("coords");
            zoom = extras.getInt("zoom", zoom);
            Log2.root.debug("onCreate: using center " + center + " and zoom " + zoom);
        }

        // Created last in onCreate; every handler that submits a request relies on it.
        requestQueue = OperationManager.createAnonymous();
        permissionHelper = PermissionsManager.getInstance();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.placelist, menu);

        // Kept so that later updateAddButton calls can find the add action.
        this.menu = menu;
        updateAddButton();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        requestQueue.close();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add) {
            // Repeats the limit check from updateAddButton and also treats a missing device as
            // full, so AddPlaceActivity never opens at 7 or more subscriptions.
            boolean disabled = (device == null || device.getSubscriptionCount(1) >= 7);
            if (!disabled) {
                Intent i = new Intent(this, AddPlaceActivity.class);
                if (center != null) i.putExtra("coords", center);
                i.putExtra("zoom", zoom);
                Log2.root.debug("onOptionsItemSelected: set intent extras %s", i);
                // Request code 0 routes the result to the case handled in onActivityResult.
                startActivityForResult(i, 0);
            }
        } else if (item.getItemId() == android.R.id.home) {
            // The up button acts like back and returns true without passing the item to super.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Results are forwarded to the shared PermissionsManager instance after super has handled
        // them.
        permissionHelper.onRequestPermissionsResult(permissions, grantResults);
    }

    @Override
    public final void onResume() {
        // Each resume points the helper at this activity through a weak reference, which does not
        // keep the activity from being collected.
        permissionHelper.contextRef = new WeakReference<>(this);
        // Rerunning updateViews on each resume rechecks the notification requirements and the add
        // action's visibility.
        updateViews();
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }


    // ------------------------------------------------------------------------
    // the internal list adapter
    // ------------------------------------------------------------------------

    public final class PlaceListAdapter extends BaseAdapter {

        /**
         * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
         */
        public final class PlaceViewHolder {
            public ImageView removeButton;
            public TextView label;
            public CompoundButton toggle;
        }

        /**
         * Set from outside by the activity; while it is null the list shows zero rows.
         */
        public Device device;
        public final LayoutInflater inflater;


        public PlaceListAdapter(Context context)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public final int getCount() {
            return (this.device != null) ? this.device.getSubscriptionCount(1) : 0;
        }

        @Override
        public final Object getItem(int i) {
            // No bounds or null check here: callers must pass a position below getCount while
            // device is set.
            return this.device.getSubscription(1, i);
        }

        @Override
        public final long getItemId(int i) {
            // The row position doubles as the id; ids are not stable when rows shift.
            return i;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            PlaceViewHolder holder;

            // A new row is inflated only when there is no view to recycle; its holder is stored as
            // the view's tag for later reuse.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.placelist_item, null);

                holder = new PlaceViewHolder();
                holder.removeButton = (ImageView) convertView.findViewById(R.id.remove);
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.toggle = (CompoundButton) convertView.findViewById(R.id.toggle);


                // Listeners are attached once per inflated view; the activity handles every row
                // and tells the rows apart by the position tag.
                holder.removeButton.setOnClickListener(PlaceListActivity.this);
                holder.toggle.setOnCheckedChangeListener(PlaceListActivity.this);

                convertView.setTag(holder);
            } else {
                // get holder back...much faster than inflate
                holder = (PlaceViewHolder) convertView.getTag();
            }


            Subscription item = (Subscription) getItem(position);
            // Tags are rewritten on every bind because a recycled view can move to a different
            // position.
            holder.removeButton.setTag(R.id.tagkey_position, position);
            // onClick disabled the button of the row that was removed; this view may show another row now.
            holder.removeButton.setEnabled(true);
            holder.toggle.setTag(R.id.tagkey_position, position);

            // set info
            holder.label.setText(item.getLabel());
            holder.toggle.setChecked(item.isEnabled());

            return convertView;
        }
    }
}
