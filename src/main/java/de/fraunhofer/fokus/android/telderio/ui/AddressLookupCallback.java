/*
 * Filters geocoder address results and passes them to an RxJava emitter. On success it keeps only
 * addresses whose country name, postal code and locality are all non-null and non-empty, emits
 * them in their original order, then completes. On failure it picks a message resource from
 * network availability and the kind of exception, and signals an error carrying only that resource
 * id. Each callback method ends the stream with one terminal call, either onComplete or onError.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.log.Log2;

import android.content.Context;
import android.location.Address;

import de.quadeza.telderio.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import io.reactivex.ObservableEmitter;

import app.support.DeviceInfo;

import app.task.CompletionHandler;

public final
class AddressLookupCallback
		implements CompletionHandler<List<Address>>
{
	/**
	 * Gets one onNext per kept address, followed by a single onComplete or onError from whichever
	 * callback method runs.
	 */
	public final ObservableEmitter geocodeListener;
	public final Context context;

	public
	AddressLookupCallback(
			final ObservableEmitter geocodeListener,
			final Context context
	)
	{
		this.geocodeListener = geocodeListener;
		this.context = context;
	}

	@Override
	public
	void onSuccess2( final
			List<Address> addresses )
	{
		Log2.root.verbose(
				"findAddresses: onSuccess(%s)",
				addresses
		);

		final List<Address> filtered = new ArrayList<>( );

		Log2.root.debug( "addresses found: %s", addresses );
		// A null list emits nothing, but the stream still completes below.
		if ( null != addresses )
		{
			for ( final Address address : addresses )
			{
				// All three fields must be present, so an address with a country and locality but
				// an empty postal code is dropped.
				if (
						null != address.getCountryName( ) && ! address.getCountryName( ).isEmpty( ) &&
								null != address.getPostalCode( ) && ! address.getPostalCode( ).isEmpty( ) &&
								null != address.getLocality( ) && ! address.getLocality( ).isEmpty( )
						)
				{
					filtered.add( address );
				}
			}
		}

		for ( final Address address : filtered )
		{
			Log2.root.debug( "findAddresses: emitting %s", address );
			geocodeListener.onNext( address );
		}

		Log2.root.debug( "findAddresses: completing" );
		// Reached even when every address was filtered out, so subscribers see an empty, completed
		// stream rather than an error.
		geocodeListener.onComplete( );
	}

	@Override
	public
	void onFailure2( final
			List<Address> addresses, final
			                                Throwable t )
	{
		Log2.root.verbose(
				"findAddresses: onFailure(%s, %s)",
				t
						.toString( ), addresses
		);

		// Stays 0 when the network is up and the failure is not the matched IOException.
		int errorResource = 0;

		// The network check comes first, so any failure while offline maps to msg_no_network,
		// whatever t is.
		if ( ! DeviceInfo.isNetworkAvailable( this.context ) )
		{
			errorResource = R.string.msg_no_network;
		}
		else
		{
			// The message must match this text exactly, including case, or no resource is chosen.
			if ( t instanceof IOException && "Service not Available".equals( t.getMessage( ) ) )
			{
				errorResource = R.string.msg_google_play_failed_please_restart;
			}
		}

		final AddPlaceBaseActivity.Exception exception;

		exception = new AddPlaceBaseActivity.Exception(
				errorResource
		);

		// Only the resource id reaches subscribers; t and the partial address list are not passed
		// on.
		geocodeListener.onError( exception );
	}
}
