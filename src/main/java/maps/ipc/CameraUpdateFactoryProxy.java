/*
 * Calling side of the interface named by the descriptor string below. Each method writes its
 * arguments into the parcel from B() in a fixed order and hands it to o with a method-specific
 * number. It then reads one strong binder from the reply, wraps it through n3.b_2.a_2.B, recycles
 * the reply and returns the wrapper.
 */
package maps.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactoryProxy extends t3.a_2 implements CameraUpdateFactory
{

	public CameraUpdateFactoryProxy(IBinder binder) {
		super(binder, "com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate");
	}

	@Override
	public final n3.b_2 newLatLng(LatLng latLng) throws RemoteException {
		Parcel parcel = B();
		t3.g_2.c(parcel, latLng);
		Parcel reply = this.o(parcel, 8);
		n3.b_2 update = n3.b_2.a_2.B(reply.readStrongBinder());
		// The binder is read before the reply is recycled, since a recycled Parcel must not be
		// read again.
		reply.recycle();
		return update;
	}

	@Override
	public final n3.b_2 newLatLngZoom(LatLng latLng, float zoom) throws RemoteException {
		Parcel parcel = B();
		// Arguments must be written in the order the remote side reads them: the LatLng first,
		// then the zoom float.
		t3.g_2.c(parcel, latLng);
		parcel.writeFloat(zoom);
		Parcel reply = this.o(parcel, 9);
		n3.b_2 update = n3.b_2.a_2.B(reply.readStrongBinder());
		reply.recycle();
		return update;
	}

	@Override
	public final n3.b_2 newLatLngBounds(LatLngBounds bounds) throws RemoteException {
		Parcel parcel = B();
		t3.g_2.c(parcel, bounds);
		parcel.writeInt(20);
		Parcel parcel1 = this.o(parcel, 10);
		n3.b_2 update = n3.b_2.a_2.B(parcel1.readStrongBinder());
		parcel1.recycle();
		return update;
	}

	@Override
	public final n3.b_2 zoomTo(float zoom) throws RemoteException {
		Parcel parcel = this.B();
		parcel.writeFloat(zoom);
		Parcel reply = this.o(parcel, 4);
		n3.b_2 update = n3.b_2.a_2.B(reply.readStrongBinder());
		reply.recycle();
		return update;
	}
}
