/*
 * Declares a binder interface with four camera-update factory methods; each takes a position,
 * bounds or zoom level, returns an n3.b_2 handle and may throw RemoteException.
 */
package maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public interface CameraUpdateFactory extends IInterface
{
	n3.b_2 newLatLng(LatLng latLng) throws RemoteException;

	n3.b_2 newLatLngZoom(LatLng latLng, float zoom) throws RemoteException;

	n3.b_2 newLatLngBounds(LatLngBounds bounds) throws RemoteException;

	n3.b_2 zoomTo(float zoom) throws RemoteException;
}
