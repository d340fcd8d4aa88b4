/*
 * Calling side of the projection interface. getVisibleRegion sends a parcel with no arguments,
 * reads a z3.g_2 parcelable from the reply through its CREATOR, and recycles the reply before
 * returning the region.
 */
package maps.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class ProjectionProxy extends t3.a_2 implements ProjectionDelegate
{

	public ProjectionProxy(IBinder binder) {
		super(binder, "com.google.android.gms.maps.internal.IProjectionDelegate");
	}

	@Override
	public final z3.g_2 getVisibleRegion() throws RemoteException {
		Parcel reply = o(B(), 3);
		z3.g_2 region = (z3.g_2) t3.g_2.a(reply, z3.g_2.CREATOR);
		reply.recycle();
		return region;
	}
}
