/*
 * Lets the user pick a place and hands it back to the calling activity as "label" and "coords"
 * extras on its own launching intent, with RESULT_OK. A place comes either from a long press on
 * the map, whose reverse-geocoded address becomes a marker picked through its info window, or from
 * typed text searched through the subclass's createObservable. The results of a typed search fill
 * an AddressAdapter list. A tapped result lacking post code or locality is reverse geocoded first.
 * It shares geocodeTask with the long press, so starting either lookup cancels the other. Opening
 * the search installs the adapter that text changes then fill, and closing it disposes the running
 * search.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import android.app.Activity;
import android.content.Intent;
import android.location.Address;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import de.quadeza.telderio.R;

import app.geocode.Geocoding;
import app.log.Log2;
import app.task.CompletionHandler;
import app.ui.detail.Dialogs;
import app.ui.detail.MapInitCallback;
import app.support.DeviceInfo;
import app.ui.detail.GeocodeResultCallback;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.internal.operators.observable.ObservableCreate;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.feedback.AppCallbacks;
import app.feedback.ResultConsumer;

public abstract class AddPlaceBaseActivity extends AppCompatActivity implements GoogleMap.OnMapLongClickListener, SearchView.OnQueryTextListener, GoogleMap.OnInfoWindowClickListener, AdapterView.OnItemClickListener, View.OnClickListener, SearchView.OnCloseListener {
	/*--------------------------------------------------------------------------------------------*\
	| Exception Types
	\*--------------------------------------------------------------------------------------------*/

	public static final class Exception extends java.lang.Exception {
		/**
		 * Holds a string resource id; onQueryTextChange raises one carrying
		 * R.string.no_addresses_found when a search emits no item.
		 */
		public final int errorCode;

		public Exception(final int errorCode) {
			super();
			this.errorCode = errorCode;
		}
	}

	/*--------------------------------------------------------------------------------------------*\
	| Constants
	\*--------------------------------------------------------------------------------------------*/

	public static final int DEFAULT_VALUE = 0;

	/*--------------------------------------------------------------------------------------------*\
	| Members
	\*--------------------------------------------------------------------------------------------*/

	public final ArrayList items = new ArrayList();


	/**
	 * Camera start values taken from the launching intent's "coords" and "zoom" extras in
	 * onCreate; without extras they stay null and 0.
	 */
	public LatLng center;
	public int zoom;

	public SearchView searchView;

	public MapView mapView;
	public TextView infoText;
	public ListView resultsList;
	public GoogleMap map;

	/**
	 * Shared by map long presses and by tapped incomplete search results, so starting either
	 * lookup cancels the one still held here.
	 */
	public Geocoding.ReverseGeocodeTask geocodeTask = null;
	/**
	 * The running address search; the next query text disposes of it.
	 */
	public Disposable search;

	/*--------------------------------------------------------------------------------------------*\
	| Types
	\*--------------------------------------------------------------------------------------------*/

	/**
	 * List adapter for address search results.
	 */
	public final class AddressAdapter extends BaseAdapter {
		/*----------------------------------------------------------------------------------------*\
		| Members
		\*----------------------------------------------------------------------------------------*/

		public final ArrayList addresses = new ArrayList();
		/**
		 * Selects what the list shows: a negative value shows the addresses, zero shows none, and
		 * a positive value shows one row with the string of that resource id.
		 */
		public int statusResId = -1;

		/*----------------------------------------------------------------------------------------*\
		| Abstract Methods
		\*----------------------------------------------------------------------------------------*/

		@Override
		public final int getCount() {
			// For example, -1 with three addresses gives 3 rows, while any positive id gives
			// exactly one status row whatever the list holds.
			if (statusResId < 0) {
				return addresses.size();
			} else
			if (statusResId == 0) {
				return 0;
			} else {
				return 1;	// view for status message ID.
			}
		}

		@Override
		public final Object getItem(final int position) {
			// Status rows and positions past the list yield null, which onItemClick takes as
			// nothing to pick.
			if ((statusResId < 0) && (position < addresses.size())) {
				return addresses.get(position);
			} else {
				return null;
			}
		}

		@Override
		public final long getItemId(final int position) {
			// Every row reports id 0, so callers go by position instead.
			return 0L;
		}

		@Override
		public final View getView(final int position, final View convertView, final ViewGroup viewGroup) {
			Log2.root.debug("enter getView");
			final AddPlaceBaseActivity activity = AddPlaceBaseActivity.this;
			final LayoutInflater inflater = activity.getLayoutInflater();
			// A new row is inflated on every call and convertView is not reused, so each row
			// starts with empty text before the appends below.
			final View spinnerView = inflater.inflate(R.layout.placelist_simple_item, null);
			final TextView textView = (TextView) spinnerView.findViewById(R.id.textView);

			// Joins the parts as "street, postcode city, country"; e.g. Main St, 10115, Berlin,
			// Germany gives "Main St, 10115 Berlin, Germany". Empty street or post code are left
			// out, while locality and country are left out only when null.
			if ((statusResId < 0) && (position < addresses.size())) {
				final Address address;
				if ((statusResId < 0) && (position < addresses.size())) {
					address = (Address) addresses.get(position);
				} else {
					address = null;
				}
				final String street;
				if (address != null) {
					street = address.getThoroughfare();
				} else {
					street = null;
				}
				final String postCode;
				if (address != null) {
					postCode = address.getPostalCode();
				} else {
					postCode = null;
				}
				final String cityName;
				if (address != null) {
					cityName = address.getLocality();
				} else {
					cityName = "";
				}
				final String countryName;
				if (address != null) {
					countryName = address.getCountryName();
				} else {
					countryName = null;
				}

				if (!android.text.TextUtils.isEmpty(street)) {
					textView.append(street + ", ");
				}

				if (!android.text.TextUtils.isEmpty(postCode)) {
					textView.append(postCode + " ");
				}

				if (cityName != null) {
					textView.append(cityName);
				}

				if (countryName != null) {
					textView.append(", ");
					textView.append(countryName);
				}
			} else {
				// Zero uses the stock no-addresses text, and a positive value shows its own string
				// resource.
				if (statusResId == 0) {
					textView.append(activity.getString(R.string.no_addresses_found));
				} else
				if (statusResId > 0) {
					textView.append(activity.getString(statusResId));
				}
			}

			return spinnerView;
		}
	}

	/*--------------------------------------------------------------------------------------------*\
	| Methods
	\*--------------------------------------------------------------------------------------------*/

	/**
	 * Determine address with complete data (mandatory: post code and locality).
	 *
	 * @param addresses list of addresses
	 * @return first complete address, or 'null'
	 */
	public static Address findCompleteAddress(final List addresses) {
		// A null list yields null; with several complete addresses the list's order decides, as
		// the first one with non-empty post code and locality is returned.
		if (addresses != null) {
			for (final Iterator iterator = addresses.iterator(); iterator.hasNext();) {
				final Address address = (Address) iterator.next();

				if (!android.text.TextUtils.isEmpty(address.getPostalCode()) &&
					!android.text.TextUtils.isEmpty(address.getLocality())) {
					return address;
				}
			}
		}
		return null;
	}

	@Override
	public void onClick(final View view) {
		Log2.root.debug("SearchViewOnSearchClickListener:onClick %s", view);
		// Each search opening starts with a fresh, empty adapter. onQueryTextChange casts the
		// list's adapter to AddressAdapter and reads its fields, so it relies on this having run
		// first.
		resultsList.setAdapter(new AddressAdapter());
		resultsList.setOnItemClickListener(this);
		resultsList.setVisibility(View.VISIBLE);
		// While searching, the list takes the hint text's place; onClose swaps them back.
		infoText.setVisibility(View.INVISIBLE);
	}

	@Override
	public final void onCreate(final Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.activity_addplace);

		// The search view is built in code and set as the toolbar's custom view below, in place of
		// title and home button.
		searchView = new SearchView(this);
		searchView.setSubmitButtonEnabled(false);
		searchView.setIconifiedByDefault(true);
		searchView.setQueryHint(getResources().getString(R.string.map_search_hint));

		final ActionBar.LayoutParams layoutParams = new ActionBar.LayoutParams(Gravity.NO_GRAVITY);

		final Toolbar toolbar = (Toolbar)(findViewById(R.id.toolbar));
		setSupportActionBar(toolbar);

		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setDisplayShowHomeEnabled(false);
			actionBar.setDisplayHomeAsUpEnabled(false);
			actionBar.setDisplayShowTitleEnabled(false);
			actionBar.setDisplayShowCustomEnabled(true);
			actionBar.setHomeButtonEnabled(false);
			actionBar.setCustomView(searchView, layoutParams);
		}
		final ViewGroup rootView = (ViewGroup)(findViewById(android.R.id.content).getRootView());

		mapView = (MapView)(findViewById(R.id.map));
		// The MapView gets the activity's lifecycle calls forwarded: onCreate here, and onResume,
		// onPause, onSaveInstanceState, onLowMemory and onDestroy below.
		mapView.onCreate(icicle);
		resultsList = (ListView)findViewById(R.id.list);
		resultsList.setVisibility(View.INVISIBLE);
		infoText = (TextView)findViewById(R.id.info);
		infoText.setText(R.string.msg_long_tap_on_map_to_select);
		// The activity itself handles the search view's open, text and close events.
		searchView.setOnSearchClickListener(this);
		searchView.setOnQueryTextListener(this);
		searchView.setOnCloseListener(this);

		final Intent intent = getIntent();
		final Bundle extras = intent.getExtras();
		Log2.root.debug("got intent bundle: %s", (extras));
		if (extras != null) {
			// getInt yields 0 when "zoom" is absent, and center stays null when "coords" is
			// absent.
			center = (LatLng)extras.getParcelable("coords");
			zoom = extras.getInt("zoom");
			Log2.root.debug("using center " + center + " and zoom " + zoom);
		}

		MapsInitializer.initialize(this, MapsInitializer.Renderer.LATEST, new AppCallbacks(10));

		// The map arrives asynchronously through MapInitCallback, which is given whether location
		// is switched on and whether coarse and fine location are granted.
		mapView.getMapAsync(new MapInitCallback(this, DeviceInfo.isLocationEnabled(this), DeviceInfo.hasCoarseAndFineLocation(this)));
	}

	@Override
	public final boolean onCreateOptionsMenu(final Menu menu) {
		this.getMenuInflater().inflate(R.menu.addplace, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();
		mapView.onDestroy();
	}

	@Override
	public final void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
		if (adapterView.getAdapter() != null) {
			final Address address = (Address)(adapterView.getAdapter().getItem(position));
			// A status row holds no address.
			if (address == null) {
				return;
			}
			// The launching intent is reused as result data, so its incoming extras go back to the
			// caller along with "label" and "coords".
			final Intent data = getIntent();
			// Coordinates are narrowed to float for the "coords" extra, the same format
			// onInfoWindowClick uses.
			final float coords[] = new float[]{ (float)address.getLatitude(), (float)address.getLongitude() };
			final String postCode = address.getPostalCode();
			final String cityName = address.getLocality();

			// With both post code and locality, the row is returned at once; otherwise its
			// coordinates are reverse geocoded to find a complete address at that position.
			if (postCode != null && cityName != null) {
				data.putExtra("label", postCode + " " + cityName);
				data.putExtra("coords", coords);
				setResult(Activity.RESULT_OK, data);
				finish();
			} else {
				final AddPlaceBaseActivity host = this;
				final LatLng coordinates = new LatLng(address.getLatitude(), address.getLongitude());
				final CompletionHandler<List<Address>> reverseTask = new CompletionHandler<List<Address>>() {
					@Override
					public void onSuccess2(final List<Address> results) {
						// Only a result with both post code and locality is accepted; the returned
						// coords stay those of the tapped row, not of the found address.
						final Address address = findCompleteAddress(results);
						if (address != null) {
							final String postCode = address.getPostalCode();
							final String cityName = address.getLocality();
							data.putExtra("label", postCode + " " + cityName);
							data.putExtra("coords", coords);
							setResult(Activity.RESULT_OK, data);
							finish();
						} else {
							Dialogs.showMessageDialog(host, R.string.title_place_not_found, R.string.msg_explain_place_not_found);
						}
					}

					@Override
					public void onFailure2(final List<Address> results, final Throwable throwable) {
						// A failed lookup is handled as for a long-press lookup.
						new GeocodeResultCallback(host).onFailure2(results, throwable);
					}
				};
				final Geocoding geocoding = Geocoding.getInstance();
				if (geocodeTask != null) {
					// Cancels whichever lookup is pending, including one started by a map long
					// press.
					geocodeTask.cancel(true);
				}

				// Without a network no lookup is started, and the failure is reported instead.
				if (DeviceInfo.isNetworkAvailable(this)) {
					geocodeTask = geocoding.reverseGeocode(getBaseContext(), coordinates, reverseTask);
				} else {
					reverseTask.onFailure2(null, new IOException("Network not available"));
				}
			}
		}
	}

	@Override
	public final void onLowMemory() {
		super.onLowMemory();
		// The field is read once into a local and null-checked, so the call is skipped when no map
		// view was set.
		final MapView delegate = mapView;
		if (delegate != null) {
			delegate.onLowMemory();
		}
	}

	@Override
	public final boolean onOptionsItemSelected(final MenuItem item) {
		Log2.root.debug("onOptionsItemSelected: %s", item);
        final int itemId = item.getItemId();
        // The cancel item closes the activity without calling setResult here.
        if (itemId == R.id.action_cancel) {
	    	finish();
	        return true;
        } else {
        	return super.onOptionsItemSelected(item);
        }
	}

	@Override
	public final void onPause() {
		super.onPause();
		final MapView delegate = mapView;
		if (delegate != null) {
			delegate.onPause();
		}
	}

	@Override
	public final void onResume() {
		super.onResume();
		mapView.onResume();
	}

	@Override
	public final void onSaveInstanceState(final Bundle outState) {
		super.onSaveInstanceState(outState);
		final MapView delegate = mapView;
		if (delegate != null) {
			delegate.onSaveInstanceState(outState);
		}
	}

	/**
	 * A long press clears the map and looks up the address at the pressed position; the result
	 * becomes a marker whose info window picks it.
	 */
	@Override
	public final void onMapLongClick(final LatLng point) {
		// Clearing removes the marker left by an earlier press before the new lookup starts.
		map.clear();
		final Geocoding geocoding = Geocoding.getInstance();
		// An earlier lookup is cancelled so that it does not deliver its result after a newer press.
		if (geocodeTask != null) {
			geocodeTask.cancel(true);
		}
		if (DeviceInfo.isNetworkAvailable(this)) {
			geocodeTask = geocoding.reverseGeocode(getBaseContext(), point, new GeocodeResultCallback(this));
		} else {
			// Without a network the user is only told to switch it on, and the map stays cleared.
			Toast.makeText(getBaseContext(), R.string.no_network_switch_on_and_retry, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * The marker's title and position are the result, as for a tapped search result.
	 */
	@Override
	public final void onInfoWindowClick(final Marker marker) {
		final Intent data = getIntent();
		final LatLng position = marker.getPosition();
		data.putExtra("label", marker.getTitle());
		data.putExtra("coords", new float[]{ (float)position.latitude, (float)position.longitude });
		setResult(Activity.RESULT_OK, data);
		finish();
	}

	/**
	 * Searches the typed text anew: each complete address found joins the list; a search that finds
	 * nothing or fails shows one status row instead (ResultConsumer).
	 */
	@Override
	public final boolean onQueryTextChange(final String queryText) {
		Log2.root.debug("onQueryTextChange: %s", queryText);
		// Disposing the old subscription stops results for outdated text from reaching the
		// adapter.
		if (search != null) {
			search.dispose();
		}
		// Relies on onClick having installed an AddressAdapter; resetting statusResId to -1
		// returns the list to showing addresses.
		final AddressAdapter adapter = (AddressAdapter) resultsList.getAdapter();
		adapter.addresses.clear();
		adapter.statusResId = -1;
		adapter.notifyDataSetChanged();
		// Empty text leaves an empty list with no status row and starts no search.
		if (android.text.TextUtils.isEmpty(queryText)) {
			return true;
		}
		// An empty search becomes an error carrying no_addresses_found, so both empty and failed
		// searches reach ResultConsumer. Items and errors are observed on the main thread because
		// they change the adapter.
		search = createObservable(queryText)
				.switchIfEmpty(Observable.error(new Exception(R.string.no_addresses_found)))
				.observeOn(AndroidSchedulers.mainThread())
				.subscribe(new Consumer() {
					@Override
					public void accept(final Object address) {
						// Each emitted item is appended and the list redrawn at once, so results
						// show up one by one.
						adapter.addresses.add(address);
						adapter.notifyDataSetChanged();
					}
				}, new ResultConsumer(this, 1, adapter), new AppCallbacks(11));
		return true;
	}

	/**
	 * The list follows the typed text already; submitting only hides the keyboard.
	 */
	@Override
	public final boolean onQueryTextSubmit(final String queryText) {
		searchView.clearFocus();
		return true;
	}

	/**
	 * Closing the search drops it and shows the map's hint again.
	 */
	@Override
	public final boolean onClose() {
		if (search != null) {
			search.dispose();
		}
		resultsList.setVisibility(View.INVISIBLE);
		infoText.setVisibility(View.VISIBLE);
		// Returning false lets the SearchView go on with its own clearing and collapsing.
		return false;
	}

	/**
	 * Creates the address search observable for the given query text.
	 */
	public abstract ObservableCreate createObservable(final String queryText);
}
