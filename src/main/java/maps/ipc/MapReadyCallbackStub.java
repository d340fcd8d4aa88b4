/*
 * Incoming side of the map-ready callback. For code 1 it turns the received binder into a
 * GoogleMapDelegate and passes it to the subclass's onMapReady, then writes an empty success
 * reply. Other codes return false.
 */
package maps.ipc;

import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class MapReadyCallbackStub extends t3.f_2 implements MapReadyCallback {
    public MapReadyCallbackStub() {
        super("com.google.android.gms.maps.internal.IOnMapReadyCallback");
    }

    @Override
    public final boolean o(int i, Parcel parcel, Parcel parcel2) throws RemoteException {
        GoogleMapDelegate googleMapDelegate;
        switch (i) {
            case 1:
                IBinder readStrongBinder = parcel.readStrongBinder();
                // A null binder yields a null delegate, so onMapReady must tolerate null.
                if (readStrongBinder == null) {
                    googleMapDelegate = null;
                } else {
                    // If the binder lives in this process, queryLocalInterface returns the object
                    // itself and it is used directly. Otherwise a GoogleMapDelegateProxy forwards
                    // the calls across the binder.
                    IInterface queryLocalInterface = readStrongBinder.queryLocalInterface("com.google.android.gms.maps.internal.IGoogleMapDelegate");
                    if (queryLocalInterface instanceof GoogleMapDelegate) {
                        googleMapDelegate = (GoogleMapDelegate) queryLocalInterface;
                    } else {
                        googleMapDelegate = new GoogleMapDelegateProxy(readStrongBinder);
                    }
                }
                t3.g_2.b(parcel);
                onMapReady(googleMapDelegate);
                parcel2.writeNoException();
                return true;
            default:
                return false;
        }
    }
}
