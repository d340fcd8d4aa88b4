/*
 * Shared map-ready handler: kind 0 means target is an AlertDetailsActivity, and any other kind
 * means an AlertDetailFragment. A target of the other type fails with ClassCastException.
 */
package app.ui.detail;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

public final class MapReadyCallback implements OnMapReadyCallback
{
	public final int kind;
	public final Object target;

	public MapReadyCallback(final int k, final Object t)
	{
		kind = k;
		target = t;
	}

	@Override
	public final void onMapReady(GoogleMap mapController)
	{
		switch (kind)
		{
			case 0:
				final AlertDetailsActivity activity = (AlertDetailsActivity) target;
				// map is set first, so initializeMapIfNeeded and updateViews run with it in place.
				activity.map = mapController;
				activity.initializeMapIfNeeded();
				activity.updateViews();
				break;
			default:
				AlertDetailFragment fragment = (AlertDetailFragment) target;
				fragment.googleMap = mapController;
				// The fragment becomes the camera-idle listener, and any running animation is
				// stopped before updateMap.
				mapController.setOnCameraIdleListener(fragment);
				mapController.stopAnimation();
				fragment.updateMap();
		}
	}
}
