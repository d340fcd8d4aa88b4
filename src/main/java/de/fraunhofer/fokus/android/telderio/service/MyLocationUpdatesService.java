/*
 * Runs the base location updates service with a location handler that gets the application context
 * on creation, and builds its notification from string resources and a drawable looked up by name.
 * The two static hooks only log.
 */
package de.fraunhofer.fokus.android.telderio.service;

import android.app.Notification;
import android.content.Context;

import b.h.e.j;

import app.common.android.lib.core.R;
import app.common.android.lib.core.tracking.DefaultLocationHandler;
import app.common.android.lib.location.LocationUpdatesService;

import app.log.Log2;

public class MyLocationUpdatesService extends LocationUpdatesService
{
	public final DefaultLocationHandler helper = new DefaultLocationHandler();

	@Override public final void onCreate()
	{
		super.onCreate();
		// The handler is built by the field initializer, before any context exists, so its context
		// can only be set here.
		helper.context = getApplicationContext();
	}

	public static void onLocationComplete() throws Exception
	{
		Log2.root.debug("onLocation: complete");
	}

	public static void onLocationAvailabilityComplete() throws Exception
	{
		Log2.root.debug("onLocationAvailability: complete");
	}

	@Override public Notification buildNotification(Context context)
	{
		j b = new j(context, null);
		// getIdentifier returns 0 when the package has no drawable named ic_notification.
		final int ic_notification = context.getResources().getIdentifier("ic_notification", "drawable", context.getPackageName());
		b.z.icon = ic_notification;
		b.d(getString(R.string.location_service_notification_title));
		b.c(getString(R.string.location_service_notification_message));
		b.r = 0;
		b.e(Notification.FLAG_AUTO_CANCEL, true);
		b.t = "guardian:angel:notification:channel:service";
		return b.a();
	}
}
