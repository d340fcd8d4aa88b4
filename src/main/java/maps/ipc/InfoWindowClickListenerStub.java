/*
 * Receives info-window clicks on the incoming side of a binder interface and turns one into an
 * activity result. For code 1 it reads the clicked marker and stores its label and a two-value
 * coordinate array in the hosting activity's intent. It then sets the result and finishes the
 * activity. Any other code returns false without touching either parcel.
 */
package maps.ipc;

import android.content.Intent;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.RuntimeRemoteException;

import de.fraunhofer.fokus.android.telderio.ui.AddPlaceBaseActivity;

public abstract class InfoWindowClickListenerStub extends t3.f_2 {
    public InfoWindowClickListenerStub() {
        super("com.google.android.gms.maps.internal.IOnInfoWindowClickListener");
    }

    @Override
    public final boolean o(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        t3.b_2 marker;
        switch (i) {
            case 1:
                marker = t3.o_2.B(parcel.readStrongBinder());
                t3.g_2.b(parcel);
                // The cast means only x3.k_2 subclasses may be instantiated, and their field d
                // must hold an AddPlaceBaseActivity.
                x3.k_2 listener = (x3.k_2) this;
                g3.n.f(marker);
                AddPlaceBaseActivity addPlaceBaseActivity = (AddPlaceBaseActivity) listener.d;
                Intent intent = addPlaceBaseActivity.getIntent();
                String label;
                try {
                    // A remote failure is rethrown unchecked as RuntimeRemoteException, so the
                    // transaction ends before any result is set.
                    label = marker.h();
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
                intent.putExtra("label", label);
                LatLng position;
                try {
                    position = marker.j();
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
                // The array takes e from this j() result and f from a second j() call, so one
                // position costs two remote calls.
                float firstCoordinate = (float) position.e;
                LatLng secondPosition;
                try {
                    secondPosition = marker.j();
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
                intent.putExtra("coords", new float[]{firstCoordinate, (float) secondPosition.f});
                // -1 equals Activity.RESULT_OK, and the caller receives the intent carrying both
                // the label and coords extras.
                addPlaceBaseActivity.setResult(-1, intent);
                addPlaceBaseActivity.finish();
                parcel2.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
