package app.ui.detail;

import android.os.RemoteException;

import com.google.android.gms.maps.model.RuntimeRemoteException;

import app.log.Log2;
import de.fraunhofer.fokus.android.telderio.ui.AddPlaceBaseActivity;

public final class MapInitCallback implements x3.b_2
{
	public final AddPlaceBaseActivity activity;
	public final boolean fineLocationGranted;
	public final boolean coarseLocationGranted;

	public MapInitCallback(final AddPlaceBaseActivity a, final boolean fineGranted, final boolean coarseGranted)
	{
		activity = a;
		fineLocationGranted = fineGranted;
		coarseLocationGranted = coarseGranted;
	}

	@Override
	public final void a(final x3.a_2 mapController)
	{
		activity.map = mapController;
		// Both fine and coarse location must be granted. If the call below still throws
		// SecurityException, it is repeated with false, and the uiSettings.b call below also gets
		// false.
		boolean mylocEnabled = fineLocationGranted && coarseLocationGranted;
		boolean permission = fineLocationGranted && coarseLocationGranted;
		try
		{
			mapController.f(permission);
		}
		catch (SecurityException securityException)
		{
			Log2.root.warnWithException(securityException, "initializeMapIfNeeded: exception after checking location permissions");
			mapController.f(false);
			mylocEnabled = false;
		}
		final y3.b_2 mapDelegate = mapController.a;
		final x3.a_2.a_3 listener = activity.mapListener;
		try
		{
			// A null listener is passed on as null rather than wrapped.
			if (listener == null)
				mapDelegate.O(null);
			else
				mapDelegate.O(new x3.l_2(listener));
		}
		catch (RemoteException e)
		{
			// Remote failures are rethrown as the unchecked RuntimeRemoteException, so the
			// callback method need not declare them.
			throw new RuntimeRemoteException(e);
		}
		final z1.c_2 uiSettings = mapController.d();
		uiSettings.b(mylocEnabled);
		try
		{
			((y3.f_2) uiSettings.f).d0(false);
		}
		catch (RemoteException e)
		{
			throw new RuntimeRemoteException(e);
		}
		try
		{
			((y3.f_2) uiSettings.f).u0(false);
		}
		catch (RemoteException e)
		{
			throw new RuntimeRemoteException(e);
		}
		uiSettings.c();
		try
		{
			((y3.f_2) uiSettings.f).g0(true);
		}
		catch (RemoteException e)
		{
			throw new RuntimeRemoteException(e);
		}
		try
		{
			mapDelegate.X(new x3.o_2(activity));
		}
		catch (RemoteException e)
		{
			throw new RuntimeRemoteException(e);
		}
		try
		{
			mapDelegate.C(new x3.k_2(activity));
		}
		catch (RemoteException e)
		{
			throw new RuntimeRemoteException(e);
		}
		// Skipped when no position is stored, so the stored zoom is never applied on its own.
		if (activity.position != null)
		{
			// move the camera to the stored position and zoom
			mapController.e(m3.a_2.g(activity.position, activity.zoom));
		}
	}
}
