/*
 * Declares remote switches for zoom controls, compass, zoom gestures and tilt gestures, each
 * taking a boolean, plus a separate enable call and disable call for the my-location control.
 */
package maps.ipc;

import android.os.IInterface;
import android.os.RemoteException;

public interface UiSettingsDelegate extends IInterface
{
	void setZoomControlsEnabled(boolean enabled) throws RemoteException;

	void setCompassEnabled(boolean enabled) throws RemoteException;

	void enableMyLocation() throws RemoteException;

	void disableMyLocation() throws RemoteException;

	void setZoomGesturesEnabled(boolean enabled) throws RemoteException;

	void setTiltGesturesEnabled(boolean enabled) throws RemoteException;
}
