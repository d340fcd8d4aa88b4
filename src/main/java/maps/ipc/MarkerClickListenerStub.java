/*
 * Handles marker clicks on the warning map. For code 1 it wraps the clicked marker and collects
 * the ids of alerts whose shape lists contain that marker. It adds the ids of alerts covering the
 * marker's position and shows them all in the WarningMapActivity. Other codes return false.
 */
package maps.ipc;

import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import de.fraunhofer.fokus.android.telderio.ui.WarningMapActivity;
import de.fraunhofer.fokus.android.telderio.ui.views.WarningMapView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public abstract class MarkerClickListenerStub extends t3.f_2 {
    public MarkerClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnMarkerClickListener");
    }

    @Override
    public final boolean o(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        t3.b_2 markerDelegate;
        switch (i) {
            case 1:
                markerDelegate = t3.o_2.B(parcel.readStrongBinder());
                t3.g_2.b(parcel);
                x3.c_2 listener = (x3.c_2) this;
                // A fresh wrapper is built on each call, so contains() below depends on z3.b_2's
                // equals rather than on identity.
                z3.b_2 marker = new z3.b_2(markerDelegate);
                WarningMapActivity warningMapActivity = (WarningMapActivity) listener.d;
                // The capacity of 5 only pre-sizes the list; more ids can still be added.
                ArrayList arrayList = new ArrayList(5);
                WarningMapView warningMapView = warningMapActivity.warningMapView;
                // Alerts whose shapes contain the clicked marker
                for (Object object : warningMapView.shapesByAlert.entrySet()) {
                    Map.Entry next = (Map.Entry) object;
                    String key = (String) next.getKey();
                    if (((List) next.getValue()).contains(marker)) {
                        arrayList.add(key);
                    }
                }
                LatLng position;
                try {
                    position = marker.a.j();
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
                // Ids are not deduplicated, so an alert that both owns the marker and covers its
                // position appears twice in the array.
                arrayList.addAll(Arrays.asList(warningMapView.getAlertIdsAt(position)));
                warningMapActivity.showAlerts((String[]) arrayList.toArray(new String[arrayList.size()]));
                parcel2.writeNoException();
                // After the no-exception header the reply carries 1, the parcel encoding of true.
                parcel2.writeInt(1);
                return true;
            default:
                return false;
        }
    }
}
