/*
 * Supplies the concrete address search for the base activity. For each query text it reads the
 * service area's bounds from the ServiceAreaManager singleton's database. It then wraps a
 * FindAddressesAction in an ObservableCreate, built from this activity, the application context,
 * the text, those bounds and the Geocoding singleton.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

import app.geocode.Geocoding;
import app.ui.detail.FindAddressesAction;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaManager;

import io.reactivex.internal.operators.observable.ObservableCreate;

public final class AddPlaceActivity extends AddPlaceBaseActivity {
	/*--------------------------------------------------------------------------------------------*\
	| Constants
	\*--------------------------------------------------------------------------------------------*/

	public static final int DEFAULT_VALUE = 0;

	/*--------------------------------------------------------------------------------------------*\
	| Members
	\*--------------------------------------------------------------------------------------------*/

	public Geocoding.ForwardGeocodeTask forwardTask = null;

	/*--------------------------------------------------------------------------------------------*\
	| Methods
	\*--------------------------------------------------------------------------------------------*/

	@Override
	public final ObservableCreate createObservable(final String queryText) {
		final Context context = getApplicationContext();
		final ServiceAreaManager serviceAreaManager = ServiceAreaManager.getInstance(context);
		final LatLngBounds bounds;
		// The bounds are read under the manager's own lock, so other code synchronizing on that
		// manager cannot run during the read.
		synchronized (serviceAreaManager) {
			bounds = serviceAreaManager.database.getBounds();
		}
		final Geocoding geocoding = Geocoding.getInstance();
		// A forward task held from earlier is cancelled, with interruption allowed, before the new
		// search is built.
		if (forwardTask != null) {
			forwardTask.cancel(true);
		}

		return new ObservableCreate<>(new FindAddressesAction(this, context, queryText, bounds, geocoding));
	}
}
