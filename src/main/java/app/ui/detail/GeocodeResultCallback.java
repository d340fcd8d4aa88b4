/*
 * Shows geocoding results on the AddPlaceBaseActivity map. On success the address picked by
 * findCompleteAddress gets a marker titled with postal code and locality, and the camera animates
 * to it. On failure a long Toast explains the cause, and the exception and result are logged.
 */
package app.ui.detail;

import android.content.ContextWrapper;
import android.location.Address;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.ui.AddPlaceBaseActivity;

import java.io.IOException;
import java.util.List;

import app.log.Log2;
import app.support.DeviceInfo;
import app.task.CompletionHandler;

public final class GeocodeResultCallback implements CompletionHandler<List<Address>>
{
	public final AddPlaceBaseActivity activity;

	public GeocodeResultCallback(final AddPlaceBaseActivity act)
	{
		activity = act;
	}

	@Override
	public final void onSuccess2(final List<Address> result)
	{
		final Address address = AddPlaceBaseActivity.findCompleteAddress(result);
		// A null pick (no complete address in the list) leaves the map untouched and shows no
		// message.
		if (address != null)
		{
			final MarkerOptions marker = new MarkerOptions();
			final LatLng latLng = new LatLng(address.getLatitude(), address.getLongitude());
			marker.position(latLng);
			marker.title(address.getPostalCode() + " " + address.getLocality());
			final Marker createdMarker = activity.map.addMarker(marker);
			final CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
			activity.map.animateCamera(cameraUpdate);
			// addMarker's result is checked before opening the info window, so a null marker only
			// skips the window; the camera has already moved.
			if (createdMarker != null)
			{
				createdMarker.showInfoWindow();
			}
		}
	}

	@Override
	public final void onFailure2(final List<Address> result, final Throwable exception)
	{
		final ContextWrapper context = activity;
		// Offline always gives msg_no_network. Online defaults to no_addresses_found, and only an
		// IOException whose message equals "Service not Available" exactly switches to the restart
		// hint. Online with any other IOException still gives no_addresses_found.
		int messageId = R.string.msg_no_network;
		if (DeviceInfo.isNetworkAvailable(context))
		{
			messageId = R.string.no_addresses_found;
			if (exception instanceof IOException)
			{
				if ("Service not Available".equals(exception.getMessage()))
				{
					messageId = R.string.msg_google_play_failed_please_restart;
				}
			}
		}
		Toast.makeText(context.getBaseContext(), messageId, Toast.LENGTH_LONG).show();
		Log2.root.error("%s", exception.toString());
		Log2.root.error("Result: %s", result);
	}
}
