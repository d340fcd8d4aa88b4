/*
 * Lists activities from a share history shared through a registry keyed by file name: while
 * expandable, at most four entries plus a 'more' row, otherwise every entry. setIntent stores the
 * intent to share in the history. chooseActivity either expands the list for the 'more' row or
 * returns a copy of that intent aimed at the picked activity and records the choice.
 */
package de.fraunhofer.fokus.android.telderio.ui.views;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import app.common.android.lib.core.R;
import app.common.android.lib.core.ui.share.ShareHistory;

import app.log.Log2;

/**
 * List of share targets taken from the share history, shortened to a few entries plus a 'more' item.
 */
public final class ShareActionView extends ListView
{
	/**
	 * ShareActionView adapter.
	 */
	public static class ShareAdapter extends BaseAdapter
	{
		public final ShareHistory history;
		public final PackageManager packageManager;
		public final LayoutInflater inflater;
		/** Number of activies the history delivered. */
		public int historySize;
		/** Number of activies this adapter will show. This is instantly updated in {@link #getCount}*/
		public int visibleCount;
		/** Whether only the first entries plus a 'more' item are shown. */
		public boolean expandable = true;

		public ShareAdapter(final Context context)
		{
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			ShareHistory sharedHistory;
			/* one history instance per file name */
			synchronized(ShareHistory.registryLock)
			{
				// Lookup and insert share registryLock, so adapters created at the same time get
				// the same history instance.
				sharedHistory = ShareHistory.registry.get("kwrn-share-history.xml");
				if(sharedHistory == null)
				{
					sharedHistory = new ShareHistory(context, "kwrn-share-history.xml");
					ShareHistory.registry.put("kwrn-share-history.xml", sharedHistory);
				}
			}
			this.history = sharedHistory;
			this.packageManager = context.getPackageManager();
		}

		@Override public int getCount()
		{
			synchronized(history.lock)
			{
				history.ensureConsistentState();
				historySize = history.activities.size();
			}
			// For example, 6 entries give visibleCount 4 and a count of 5 with the 'more' row, or
			// 6 once expanded; 3 entries give 3 and no 'more' row; an empty history gives 0.
			visibleCount = Math.min(historySize, 4);

			/* Add item for expanding */
			int count = visibleCount < historySize ? visibleCount + 1 : visibleCount;
			/* When expanded, every history entry is reported */
			return expandable ? count : historySize;
		}

		@Override public Object getItem(final int position)
		{
			// These fields come from the last getCount call, so getCount must have run first; the
			// 'more' row sits at index visibleCount and yields null.
			final boolean showsAll = visibleCount == historySize;
			final boolean showsLess = expandable && !showsAll;
			if(showsLess && position == visibleCount) { return null; }
			synchronized(history.lock)
			{
				history.ensureConsistentState();
				return history.activities.get(position).resolveInfo;
			}
		}

		@Override public long getItemId(final int position)
		{
			return position;
		}

		@Override public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			View view;
			if(convertView == null)
			{
				// Each new row gets a ViewHolder tag, so recycled rows skip the findViewById
				// lookups.
				view = inflater.inflate(R.layout.sharelist_item, null);
				final ViewHolder holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.icon);
				holder.label = (TextView) view.findViewById(R.id.label);
				view.setTag(holder);
			}
			else
			{
				view = convertView;
			}
			final ViewHolder holder = (ViewHolder) view.getTag();
			final ResolveInfo activity = (ResolveInfo) getItem(position);
			// A null item is the 'more' row, shown with a transparent icon and the see-all label.
			if(activity == null)
			{
				holder.icon.setImageResource(android.R.color.transparent);
				holder.label.setText(R.string.abc_activity_chooser_view_see_all);
				return view;
			}
			holder.icon.setImageDrawable(activity.loadIcon(packageManager));
			holder.label.setText(activity.loadLabel(packageManager));
			return view;
		}


		public static class ViewHolder
		{
			public ImageView icon;
			public TextView label;
		}
	}


	public ShareActionView(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
		if(isInEditMode()) { return; }
		final ShareAdapter adapter = new ShareAdapter(context);
		this.setAdapter(adapter);
	}


	/**
	 * The id is the list position; it means the 'more' row only while expandable and with entries
	 * hidden, which switches the adapter to the full list and returns null without touching the
	 * history.
	 */
	public Intent chooseActivity(final long id)
	{
		final ShareAdapter currentAdapter = (ShareAdapter)getAdapter();
		//Trigger the correct behaviour if more is selected.
		if(currentAdapter.expandable && id == currentAdapter.visibleCount && id < currentAdapter.historySize)
		{
			final ShareAdapter adapter = (ShareAdapter) getAdapter();
			if(adapter != null && adapter.expandable)
			{
				adapter.expandable = false;
				adapter.notifyDataSetChanged();
			}
			return null;

		}
		else
		{
			Log2.root.debug("choosing activity with id: %s", id);
			// Any real choice first puts the list back into its shortened form.
			expand();

			final ShareHistory history = currentAdapter.history;
			final int position = (int) id;
			synchronized(history.lock)
			{
				Intent choiceIntent = null;
				// With no intent set through setIntent, nothing is recorded and null is returned.
				if(history.intent != null)
				{
					history.ensureConsistentState();
					final ShareHistory.HistoryRecord chosenRecord =
							history.activities.get(position);

					ComponentName chosenName = new ComponentName(chosenRecord.resolveInfo.activityInfo.packageName,
							chosenRecord.resolveInfo.activityInfo.name);
					// The target is set on a copy, so the stored intent is left as it was.
					choiceIntent = new Intent(history.intent);
					choiceIntent.setComponent(chosenName);

					//Update the history
					final ShareHistory.ChosenRecord newChoice =
							new ShareHistory.ChosenRecord(chosenName,
									System.currentTimeMillis(), 1.0F);
					// The choice is recorded with the current time and 1.0 while the lock is still
					// held.
					history.addRecord(newChoice);
				}
				return choiceIntent;
			}
		}
	}


	//Return to the shortened list with the 'more' item.
	public void expand()
	{
		final ShareAdapter adapter = (ShareAdapter) getAdapter();
		// The adapter switches and notifies only when the full list is showing, so repeated calls
		// do nothing.
		if(adapter != null && !adapter.expandable)
		{
			adapter.expandable = true;
			adapter.notifyDataSetChanged();
		}
	}


	public void setIntent(final Intent intent)
	{
		ShareAdapter adapter = (ShareAdapter) getAdapter();
		if(adapter != null && adapter.history != null)
		{
			final ShareHistory history = adapter.history;
			synchronized(history.lock)
			{
				// The history is marked dirty and updated only for a different intent object;
				// passing the same reference leaves it as is, though the list is still refreshed.
				if(history.intent != intent)
				{
					history.intent = intent;
					history.dirty = true;
					history.ensureConsistentState();
				}
			}
			adapter.notifyDataSetChanged();
		}
		else
		{
			// The adapter is null when the view was built in edit mode, because the constructor
			// then sets none.
			Log2.root.debug("could not set intent %s", adapter);
		}
	}
}
