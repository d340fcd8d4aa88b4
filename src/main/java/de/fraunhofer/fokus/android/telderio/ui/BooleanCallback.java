/*
 * Refreshes the PlaceListActivity on its UI thread when a boolean task finishes, whether it
 * succeeded or failed; the result and any error are ignored.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import app.task.CompletionHandler;

public final
class BooleanCallback
		implements
		CompletionHandler<Boolean>
{
	public final PlaceListActivity activity;

	public
	BooleanCallback( final PlaceListActivity activity )
	{
		this.activity = activity;
	}

	@Override
	public
	void onSuccess2( final
			Boolean result )
	{
		final
		Runnable completion = new Runnable( )
		{
			@Override
			public
			void run( )
			{
				activity.refresh( );
			}
		};

		// runOnUiThread runs the refresh at once when already on the UI thread, otherwise posts
		// it.
		activity.runOnUiThread( completion );
	}

	@Override
	public
	void onFailure2( final Boolean result, final Throwable t )
	{
		final
		Runnable completion = new Runnable( )
		{
			@Override
			public
			void run( )
			{
				activity.refresh( );
			}
		};

		activity.runOnUiThread( completion );
	}
}
