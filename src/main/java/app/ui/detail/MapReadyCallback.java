package app.ui.detail;

import android.os.RemoteException;

import com.google.android.gms.maps.model.RuntimeRemoteException;

import de.fraunhofer.fokus.android.telderio.ui.AlertDetailFragment;
import de.fraunhofer.fokus.android.telderio.ui.AlertDetailsActivity;

/**
 * Kind 0 expects target to be an AlertDetailsActivity, and any other kind expects an
 * AlertDetailFragment. A mismatch fails with ClassCastException.
 */
public final class MapReadyCallback implements x3.b_2
{
	public final int kind;
	public final Object target;

	public MapReadyCallback(final int k, final Object t)
	{
		kind = k;
		target = t;
	}

	@Override
	public final void a(x3.a_2 mapController)
	{
		switch (kind)
		{
			case 0:
				final AlertDetailsActivity activity = (AlertDetailsActivity) target;
				activity.map = mapController;
				activity.initializeMapIfNeeded();
				activity.updateViews();
				break;
			default:
				AlertDetailFragment fragment = (AlertDetailFragment) target;
				fragment.mapController = mapController;
				mapController.g(fragment);
				try
				{
					mapController.a.W();
				}
				catch (RemoteException e)
				{
					throw new RuntimeRemoteException(e);
				}
				fragment.updateMap();
		}
	}
}
