/*
 * Lists the plugins that FeatureToggles reports, one row each with a title, an activity toggle and
 * an image button, and turns features on or off through FeatureToggles. updateViews copies the
 * current plugin list into the adapter on each resume and after a button tap, and shows a hint
 * text instead of the list when there are none. Each row carries its position as a tag, so the
 * activity's shared listeners find the plugin through the adapter. The OperationManager is created
 * in onCreate and closed in onDestroy, and no other code here uses it.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import android.content.Context;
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.fetch.OperationManager;
import app.log.Log2;
import app.task.FeatureToggles;
import app.task.Plugin;

import de.quadeza.telderio.R;

import java.util.ArrayList;
import java.util.List;

public class PluginListActivity extends AppCompatActivity
        implements
        View.OnClickListener,
        AdapterView.OnItemClickListener, CompoundButton.OnCheckedChangeListener
{

    public TextView emptyView;
    public ListView list;

    public PluginListAdapter adapter;
    public OperationManager requestQueue;


    public final void updateViews()
    {
        Log2.root.debug("updateViews");
        List<Plugin> plugins = FeatureToggles.getPlugins();
        // When the list is empty only the visibility changes; the adapter's plugins and rows are
        // left as they were.
        if (plugins.size() <= 0)
        {
            emptyView.setVisibility(View.VISIBLE);
            list.setVisibility(View.INVISIBLE);
        }
        else
        {
            emptyView.setVisibility(View.INVISIBLE);
            list.setVisibility(View.VISIBLE);

            // The contents are replaced, not the list object, because the adapter's plugins field
            // is final and its rows read from that object.
            adapter.plugins.clear();
            adapter.plugins.addAll(plugins);
            adapter.notifyDataSetChanged();
        }
        Log2.root.debug("updateMenu");
    }


    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The position comes from the tag getView writes on every bind, so it matches the plugin
        // the recycled row currently shows.
        int position = (Integer) buttonView.getTag(R.id.tagkey_position);
        Log2.root.debug("onCheckChanged (%s) for position %s", isChecked, position);

        Adapter adapter = list.getAdapter();
        Plugin item = (Plugin) adapter.getItem(position);
        // getView calls setChecked while binding, which can fire this listener; the item then
        // already has that state, so no feature is switched.
        if (item.isActive() != isChecked)
        {
            // Features are switched by the string form of the plugin's summary; the same key is
            // used in onClick.
            FeatureToggles.switchFeature(item.getSummary().toString(), isChecked);
        }
    }

    @Override
    public void onClick(View view)
    {
        int position = (Integer) view.getTag(R.id.tagkey_position);
        Log2.root.debug("onClick for position %s", position);
        Adapter adapter = list.getAdapter();
        Plugin item = (Plugin) adapter.getItem(position);

        // disable view while sending the request
        view.setEnabled(false);
        // A tap always switches the feature off, and updateViews then reloads the list from
        // FeatureToggles.
        FeatureToggles.switchFeature(item.getSummary().toString(), false);
        updateViews();
    }


    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log2.root.debug("onCreate");
        // Reuses the place list layout, so the hint text below is set here to replace that
        // layout's own text.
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

        emptyView.setText(R.string.hint_add_plugins);

        // create our list adapter
        adapter = new PluginListAdapter(this);
        list.setAdapter(adapter);

        requestQueue = OperationManager.createAnonymous();
    }


    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // No menu is inflated, so the up button is the only item onOptionsItemSelected handles.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();

        requestQueue.close();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        Log2.root.debug("onOptionsItemSelected: %s", item);
        // handle up button as back button
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    /* from AdapterView.OnItemClickListener */

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
    }


    @Override
    public final void onResume() {
        Log2.root.debug("onResume");
        // Reloads the plugins each time the screen returns, so switches made elsewhere are shown.
        updateViews();
        super.onResume();
    }


    // ------------------------------------------------------------------------
    // the internal list adapter
    // ------------------------------------------------------------------------

    public final class PluginListAdapter extends BaseAdapter {

        public final class PluginViewHolder {
            public ImageView removeButton;
            public TextView label;
            public CompoundButton toggle;
        }

        /**
         * Filled only by updateViews; it is empty until the first resume.
         */
        public final ArrayList<Plugin> plugins = new ArrayList<Plugin>(1);
        public final LayoutInflater inflater;


        public PluginListAdapter(Context context)
        {
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }


        @Override
        public final int getCount() {
            return plugins.size();
        }

        @Override
        public final Object getItem(int i) {
            // Positions past the end give null instead of throwing, and getView then skips
            // binding.
            return (i < plugins.size()) ? this.plugins.get(i) : null;
        }

        @Override
        public final long getItemId(int i) {
            return i;
        }

        @Override
        public final View getView(int position, View convertView, ViewGroup parent) {
            PluginViewHolder holder;

            Log2.root.verbose("getView at %s", position);

            if (convertView == null) {

                convertView = inflater.inflate(R.layout.pluginlist_item, null);

                holder = new PluginViewHolder();
                holder.removeButton = (ImageView) convertView.findViewById(R.id.remove);
                holder.label = (TextView) convertView.findViewById(R.id.label);
                holder.toggle = (CompoundButton) convertView.findViewById(R.id.toggle);


                holder.removeButton.setOnClickListener(PluginListActivity.this);
                holder.toggle.setOnCheckedChangeListener(PluginListActivity.this);

                convertView.setTag(holder);
            } else {
                // get holder back...much faster than inflate
                holder = (PluginViewHolder) convertView.getTag();
            }


            Plugin item = (Plugin) getItem(position);
            // For a null item the row keeps whatever label, toggle state and tags it had before.
            if (item != null)
            {
                holder.removeButton.setTag(R.id.tagkey_position, position);
                // onClick disabled the button of the plugin that was removed; this view may show another one now.
                holder.removeButton.setEnabled(true);
                holder.toggle.setTag(R.id.tagkey_position, position);

                holder.label.setText(item.getTitle());
                holder.toggle.setChecked(item.isActive());
            }

            return convertView;
        }
    }

}
