/*
 * Declares the operations a map handle offers: reading the camera position, UI settings and
 * projection, and adding markers, polylines and tile overlays. It can also clear the map, toggle
 * traffic, stop an animation, and register click, drag and camera listeners. Settings and
 * projection come back as this package's typed delegates, while each add method returns a handle
 * for the created object.
 */
package maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.model.CameraPosition;

public interface GoogleMapDelegate extends IInterface
{
	CameraPosition getCameraPosition() throws RemoteException;

	UiSettingsDelegate getUiSettings() throws RemoteException;

	ProjectionDelegate getProjection() throws RemoteException;

	t3.m_2 addMarker(z3.a_2 options) throws RemoteException;

	t3.e_2 addPolyline(z3.f_2 options) throws RemoteException;

	t3.b_2 addTileOverlay(z3.c_2 options) throws RemoteException;

	void clear() throws RemoteException;

	void setTrafficEnabled(boolean enabled) throws RemoteException;

	/**
	 * The location source and the info window adapter are passed as n3.b_2 handles rather than as
	 * typed interfaces.
	 */
	void setLocationSource(n3.b_2 source) throws RemoteException;

	void setOnMarkerClickListener(x3.c_2 listener) throws RemoteException;

	void setOnInfoWindowClickListener(x3.k_2 listener) throws RemoteException;

	void setOnMapClickListener(x3.n listener) throws RemoteException;

	void setOnMapLongClickListener(x3.o_2 listener) throws RemoteException;

	void setInfoWindowAdapter(n3.b_2 adapter) throws RemoteException;

	void stopAnimation() throws RemoteException;

	void setOnCameraChangeListener(x3.l_2 listener) throws RemoteException;

	void setOnMarkerDragListener(x3.m_2 listener) throws RemoteException;
}
