/*
 * Declares one callback that takes a GoogleMapDelegate and may throw RemoteException.
 */
package maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface MapReadyCallback extends IInterface
{
	void onMapReady(GoogleMapDelegate googleMapDelegate) throws RemoteException;
}
