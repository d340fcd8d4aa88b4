/*
 * Declares the remote map view's operations: initialization with a wrapped context and options,
 * lifecycle calls named after a view's or fragment's callbacks, view creation, state saving,
 * asynchronous map retrieval through a MapReadyCallback, and release.
 */
package maps.ipc;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

import com.google.android.gms.maps.GoogleMapOptions;

public interface MapViewDelegate extends IInterface
{
	void getMapAsync(MapReadyCallback callback) throws RemoteException;

	void onCreate(Bundle savedInstanceState) throws RemoteException;

	void onStart() throws RemoteException;

	void onResume() throws RemoteException;

	void onPause() throws RemoteException;

	void onStop() throws RemoteException;

	void onDestroy() throws RemoteException;

	/**
	 * The inflater and container travel as n3.d wrappers, and the created view comes back as an
	 * n3.b_2 handle.
	 */
	n3.b_2 onCreateView(n3.d wrappedInflater, n3.d wrappedContainer,
					 Bundle savedInstanceState) throws RemoteException;

	void onLowMemory() throws RemoteException;

	void onSaveInstanceState(Bundle outState) throws RemoteException;

	void initialize(n3.d wrappedContext, GoogleMapOptions options, Bundle savedInstanceState) throws RemoteException;

	void onRelease() throws RemoteException;
}
