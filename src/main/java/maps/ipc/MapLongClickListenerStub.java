/*
 * Handles long presses on the add-place map. For code 1 it clears the map and cancels any
 * reverse-geocoding task still running. It then either starts a new lookup for the pressed point,
 * passing a GeocodeResultCallback bound to the activity, or shows a toast when no network is
 * available. Other codes return false.
 */
package maps.ipc;

import android.os.AsyncTask;
import android.os.Parcel;
import android.os.RemoteException;
import android.widget.Toast;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import app.geocode.Geocoding;
import app.support.DeviceInfo;
import app.ui.detail.GeocodeResultCallback;
import de.quadeza.telderio.R;
import de.fraunhofer.fokus.android.telderio.ui.AddPlaceBaseActivity;

public abstract class MapLongClickListenerStub extends t3.f_2 {
    public MapLongClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMapLongClickListener");
    }

    @Override
    public final boolean o(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        LatLng latLng;
        switch (i) {
            case 1:
                latLng = (LatLng) t3.g_2.a(parcel, LatLng.CREATOR);
                t3.g_2.b(parcel);
                AddPlaceBaseActivity addPlaceBaseActivity = (AddPlaceBaseActivity) ((x3.o_2) this).d;
                x3.a_2 mapController = addPlaceBaseActivity.googleMap;
                try {
                    // The map is cleared before the network check, so a long press without network
                    // still removes the existing map content.
                    mapController.a.clear();
                    Geocoding instance = Geocoding.getInstance();
                    AsyncTask asyncTask = addPlaceBaseActivity.geocodeTask;
                    // Only one geocode task is tracked: the previous one is cancelled with
                    // interruption allowed before any replacement is stored in geocodeTask.
                    if (asyncTask != null) {
                        asyncTask.cancel(true);
                    }
                    if (DeviceInfo.isNetworkAvailable(addPlaceBaseActivity)) {
                        addPlaceBaseActivity.geocodeTask = instance.reverseGeocode(addPlaceBaseActivity.getBaseContext(), latLng, new GeocodeResultCallback(addPlaceBaseActivity));
                    } else {
                        // The duration argument 1 equals Toast.LENGTH_LONG.
                        Toast.makeText(addPlaceBaseActivity.getBaseContext(), R.string.no_network_switch_on_and_retry, 1).show();
                    }
                    parcel2.writeNoException();
                    return true;
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
            default:
                return false;
        }
    }
}
