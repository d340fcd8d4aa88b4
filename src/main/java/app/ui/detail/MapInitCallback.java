/*
 * Configures the GoogleMap for AddPlaceBaseActivity once it is ready: stores it on activity.map
 * and enables the my-location layer and button only when both permissions were granted at
 * construction. It also fixes the gesture set, routes long clicks and info-window clicks to the
 * activity, and restores the saved camera.
 */
package app.ui.detail;

import com.google.android.gms.maps.CameraUpdateFactory;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;

import app.log.Log2;
import de.fraunhofer.fokus.android.telderio.ui.AddPlaceBaseActivity;

public final class MapInitCallback implements OnMapReadyCallback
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
	public final void onMapReady(final GoogleMap mapController)
	{
		activity.map = mapController;
		// Both fine and coarse location must be granted. If the call below still throws
		// SecurityException, it is repeated with false, and the my-location button below also gets
		// false.
		boolean mylocEnabled = fineLocationGranted && coarseLocationGranted;
		boolean permission = fineLocationGranted && coarseLocationGranted;
		try
		{
			mapController.setMyLocationEnabled(permission);
		}
		catch (SecurityException securityException)
		{
			Log2.root.warnWithException(securityException, "initializeMapIfNeeded: exception after checking location permissions");
			mapController.setMyLocationEnabled(false);
			mylocEnabled = false;
		}
		final UiSettings uiSettings = mapController.getUiSettings();
		uiSettings.setMyLocationButtonEnabled(mylocEnabled);
		// Tilt and rotation gestures and the zoom buttons are turned off; pinch zoom stays on.
		uiSettings.setTiltGesturesEnabled(false);
		uiSettings.setRotateGesturesEnabled(false);
		uiSettings.setZoomControlsEnabled(false);
		uiSettings.setZoomGesturesEnabled(true);
		// Passing the activity here requires AddPlaceBaseActivity to implement both the long-click
		// and the info-window-click listener interfaces.
		mapController.setOnMapLongClickListener(activity);
		mapController.setOnInfoWindowClickListener(activity);
		// Without a stored center the camera stays where the map starts; zoom is applied only
		// together with a center.
		if (activity.center != null)
		{
			// move the camera to the stored position and zoom
			mapController.moveCamera(CameraUpdateFactory.newLatLngZoom(activity.center, activity.zoom));
		}
	}
}
