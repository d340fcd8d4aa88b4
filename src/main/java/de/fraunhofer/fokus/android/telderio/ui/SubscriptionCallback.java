/*
 * Refreshes the PlaceListActivity on its UI thread after a subscription task succeeds, ignoring
 * the returned subscription; failures trigger no refresh.
 */
package de.fraunhofer.fokus.android.telderio.ui;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import app.task.CompletionHandler;

public final
class SubscriptionCallback
		implements
		CompletionHandler<Subscription>
{
	public final PlaceListActivity activity;

	public
	SubscriptionCallback( final PlaceListActivity activity )
	{
		this.activity = activity;
	}


	@Override
	public
	void onSuccess2( final
			Subscription result )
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

	/**
	 * Unlike the success path, nothing is scheduled here, so the list keeps its current state.
	 */
	@Override
	public
	void onFailure2( final Subscription result, final Throwable t )
	{
	}
}
