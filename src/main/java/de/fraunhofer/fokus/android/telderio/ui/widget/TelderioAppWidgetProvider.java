/*
 * A home-screen widget provider that writes the device's last known network location into each
 * widget. On each update it builds fresh RemoteViews from the appwidget layout for every widget
 * id. It reads the cached fix when permission allows and rounds it to three decimals. It then
 * pushes the views to that widget.
 */
package de.fraunhofer.fokus.android.telderio.ui.widget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.RemoteViews;

import de.quadeza.telderio.R;

import app.support.DeviceInfo;

public class TelderioAppWidgetProvider extends AppWidgetProvider {

	private static final String logTag = TelderioAppWidgetProvider.class.getName();
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		  
		for (int id : appWidgetIds) {
			RemoteViews rViews = new RemoteViews(context.getPackageName(), R.layout.appwidget);
			
			LocationManager locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
			
			// Reads only the cached network-provider fix; no new location is requested here.
			// Without a location permission the read would throw: no location is shown then.
			Location location = DeviceInfo.hasLocationPermissions(context) ? locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER) : null;
			
			// no location known yet: leave the text unchanged
			if (location != null) {
				// Adding 0.5 before floor rounds half up. For example, 52.51234 gives
				// floor(52512.84) = 52512, shown as 52.512, and -13.3876 gives floor(-13387.1) =
				// -13388, shown as -13.388.
				int lat = (int) Math.floor(location.getLatitude() * 1e3 + 0.5);
				int lon = (int) Math.floor(location.getLongitude() * 1e3 + 0.5);
				
				rViews.setTextViewText(R.id.location, lat/(float)1e3 + ", " + lon/(float)1e3);
			}
			// The widget's views are replaced by this fresh RemoteViews, whether or not the
			// location text was set.
			appWidgetManager.updateAppWidget(id, rViews);
		}
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
	}

	@Override
	public void onDisabled(Context context) {
		super.onDisabled(context);
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);
	}

}
