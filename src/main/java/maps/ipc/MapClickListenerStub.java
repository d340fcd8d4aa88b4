/*
 * Handles map clicks for a WarningMapActivity. For code 1 it reads the clicked LatLng through the
 * LatLng CREATOR, asks the activity's warning map view which alert ids cover that point and shows
 * them. Other codes return false.
 */
package maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;

import de.fraunhofer.fokus.android.telderio.ui.WarningMapActivity;

public abstract class MapClickListenerStub extends t3.f_2 {
    public MapClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMapClickListener");
    }

    @Override
    public final boolean o(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        LatLng latLng;
        switch (i) {
            case 1:
                latLng = (LatLng) t3.g_2.a(parcel, LatLng.CREATOR);
                t3.g_2.b(parcel);
                // Casting this to x3.n ties the stub to that subclass, whose field d must be a
                // WarningMapActivity.
                WarningMapActivity warningMapActivity = (WarningMapActivity) ((x3.n) this).d;
                warningMapActivity.showAlerts(warningMapActivity.warningMapView.getAlertIdsAt(latLng));
                parcel2.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
