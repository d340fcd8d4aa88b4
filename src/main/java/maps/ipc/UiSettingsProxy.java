/*
 * Calling side of the UI settings interface. Each method writes a single int into the parcel from
 * B(), 1 for true and 0 for false, and passes it to E with a method-specific number. No reply is
 * read. enableMyLocation and disableMyLocation fix that int at 1 and 0 instead of taking a
 * parameter.
 */
package maps.ipc;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

public final class UiSettingsProxy extends t3.a_2 implements UiSettingsDelegate
{

	public UiSettingsProxy(IBinder binder) {
		super(binder, "com.google.android.gms.maps.internal.IUiSettingsDelegate");
	}

	@Override
	public final void setZoomControlsEnabled(boolean enabled) throws RemoteException {
		Parcel parcel = B();
		ClassLoader classLoader = t3.g_2.a;
		parcel.writeInt(enabled ? 1 : 0);
		E(parcel, 6);
	}

	@Override
	public final void setCompassEnabled(boolean enabled) throws RemoteException {
		Parcel parcel = B();
		ClassLoader classLoader = t3.g_2.a;
		parcel.writeInt(enabled ? 1 : 0);
		E(parcel, 5);
	}

	@Override
	public final void enableMyLocation() throws RemoteException {
		Parcel parcel = B();
		ClassLoader classLoader = t3.g_2.a;
		// Writes 1 with no parameter, while disableMyLocation writes 0 and passes a different
		// number to E.
		parcel.writeInt(1);
		E(parcel, 2);
	}

	@Override
	public final void disableMyLocation() throws RemoteException {
		Parcel parcel = B();
		ClassLoader classLoader = t3.g_2.a;
		parcel.writeInt(0);
		E(parcel, 1);
	}

	@Override
	public final void setZoomGesturesEnabled(boolean enabled) throws RemoteException {
		Parcel parcel = B();
		ClassLoader classLoader = t3.g_2.a;
		parcel.writeInt(enabled ? 1 : 0);
		E(parcel, 3);
	}

	@Override
	public final void setTiltGesturesEnabled(boolean enabled) throws RemoteException {
		Parcel parcel = B();
		ClassLoader classLoader = t3.g_2.a;
		parcel.writeInt(enabled ? 1 : 0);
		E(parcel, 7);
	}
}
