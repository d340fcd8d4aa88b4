/*
 * Adapts a forward geocoding lookup to an RxJava ObservableOnSubscribe. Each subscriber triggers
 * findAddresses, which either starts a Geocoding.ForwardGeocodeTask for the query within bounds or
 * fails the emitter at once when there is no network. The emitter is handed to
 * AddressLookupCallback, so on the network path this class emits nothing itself.
 */
package app.ui.detail;

import android.content.Context;
import android.location.Address;

import com.google.android.gms.maps.model.LatLngBounds;

import app.geocode.Geocoding;
import app.log.Log2;
import io.reactivex.ObservableEmitter;
import io.reactivex.ObservableOnSubscribe;
import app.support.DeviceInfo;
import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.ui.AddPlaceActivity;
import de.fraunhofer.fokus.android.telderio.ui.AddPlaceBaseActivity;
import de.fraunhofer.fokus.android.telderio.ui.AddressLookupCallback;

public final class FindAddressesAction
		implements ObservableOnSubscribe<Address>
{
	public final AddPlaceActivity activity;
	public final Context context;
	public final String query;
	public final LatLngBounds bounds;
	public final Geocoding geocoder;

	public FindAddressesAction(final AddPlaceActivity a, final Context c, final String q,
	                    final LatLngBounds b, final Geocoding g)
	{
		activity = a;
		context = c;
		query = q;
		bounds = b;
		geocoder = g;
	}

	/**
	 * Each subscription to the search runs the lookup.
	 */
	@Override
	public final void subscribe(final ObservableEmitter<Address> emitter)
	{
		findAddresses(emitter);
	}

	public final void findAddresses(final ObservableEmitter responseHandler)
	{
		// The network check and the callback use the context field, while the task below is built
		// with the activity's base context.
		if (DeviceInfo.isNetworkAvailable(context))
		{
			Log2.root.debug("findAddresses: geocoding " + query + " in " + bounds);
			final Context baseContext = activity.getBaseContext();
			final AddressLookupCallback callback = new AddressLookupCallback(responseHandler, context);
			Log2.root.debug("geocoding " + query);
			// ForwardGeocodeTask is an inner class, so it is created through the geocoder
			// instance; after execute it is stored in activity.forwardTask.
			final Geocoding.ForwardGeocodeTask task = geocoder.new ForwardGeocodeTask(baseContext, query, bounds, callback);
			task.execute();
			activity.forwardTask = task;
		}
		else
		{
			Log2.root.debug("not geocoding; not connected");
			// Offline, the subscriber gets onError with an exception carrying the no-network
			// string resource, and no task is started or stored.
			responseHandler.onError(new AddPlaceBaseActivity.Exception(R.string.msg_no_network));
		}
	}
}
