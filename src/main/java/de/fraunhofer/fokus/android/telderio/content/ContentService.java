/*
 * Runs content network loads on an IntentService worker thread and reports each outcome as a local
 * broadcast. Callers start it with an Intent whose action and extras name the work. onHandleIntent
 * checks the extras and hands the loading to the shared ContentManager, either through the static
 * updateContent2/updateTopic2 wrappers or through its load methods directly. It turns the result
 * into a SUCCESS or FAILURE action carrying ids, data or the caught exception under "error".
 * Loading a topic description queues resource intents through requestTopicResource, so icon and
 * background bytes arrive later as separate broadcasts.
 */
package de.fraunhofer.fokus.android.telderio.content;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.google.android.gms.maps.model.LatLngBounds;

import broadcast.LocalBroadcaster;
import app.log.Log2;
import app.support.DeviceInfo;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaService;
import de.fraunhofer.fokus.android.util.net.RestException;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;

/**
 * The <code>ContentService</code> is currently more or less a utility service which outsources network I/O from
 * activities to a local service running in a background thread.
 * 
 */
@Deprecated
public final class ContentService extends IntentService {

	/**
	 * Wall-clock milliseconds set in onCreate and read in onDestroy to log how long the service
	 * lived; request handling never reads it.
	 */
	public long	startTime;

	/**
	 * Start a request to load a topic resource in the background. ImageRequests are sent as ACTION_LOADTOPICRESOURCE
	 * intents to the ContentService.
	 */
	public static void requestTopicResource( final Context context, final String url, final String topicId,
			final int type ) {

		Log2.root.debug( "loadTopicResource( " + url + ", " + topicId + " )" );

		// start service
		final Intent intent = new Intent( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_LOADTOPICRESOURCE", null,
				context, ContentService.class );
		// The casts select the putExtra(String, CharSequence) overload, so the handler can read
		// url and topic id back with getCharSequence. These keys and the action string must match
		// the ACTION_LOADTOPICRESOURCE branch of onHandleIntent.
		intent.putExtra( "url", (CharSequence) url );
		intent.putExtra( "topicid", (CharSequence) topicId );
		// Type 1 loads the icon and any other non-zero type loads the background. 0 is rejected by
		// the handler, because getInt also returns 0 when the extra is absent.
		intent.putExtra( "resourcetype", type );

		// Returns at once. The load runs later on the worker thread, after any intents already
		// queued, and its outcome arrives only as a LOADTOPICRESOURCE broadcast.
		context.startService( intent );
	}

	/**
	 * Request incidents to be loaded and bboxes are covered by incidents.
	 * 
	 * @param manager
	 *            ContentManager to use
	 * @param url
	 *            base url
	 * @param bounds
	 *            desired bounds
	 * @param maxAge
	 *            maximum age
	 */
	public static void updateContent2( final ContentManager manager, final CharSequence url,
			final LatLngBounds[] bounds, final long maxAge ) throws IOException, JSONException, RestException {

		Log2.root.debug( "updateContent( " + url + ", " + Arrays.toString( bounds ) + ", " + maxAge + " )" );

		// Checked exceptions from the manager are not caught here; onHandleIntent catches them and
		// turns them into a failure broadcast.
		manager.updateContent2( url, bounds, maxAge );
	}

	/**
	 * Request incident to be loaded
	 * 
	 * @param manager
	 *            ContentManager to use
	 * @param url
	 *            base url
	 * @param id
	 *            request incident by its id
	 * @param token
	 *            incident token to be used
	 * @param bounds
	 *            desired bounds
	 * @param maxAge
	 *            maximum age
	 */
	public static void updateTopic2( final ContentManager manager, final CharSequence url, final CharSequence id,
			final CharSequence token, final LatLngBounds[] bounds, final long maxAge ) throws IOException,
			JSONException, RestException {

		Log2.root.debug( "updateTopic( " + url + ", " + id + ", " + Arrays.toString( bounds ) + ", " + maxAge + " )" );

		// Same contract as updateContent2: it logs, then lets the manager's checked exceptions
		// reach the caller.
		manager.updateTopic2( url, id, token, bounds, maxAge );
	}

	/**
	 * Constructor, requires a name for this service called <code>kwrn:content-service</code>.
	 */
	public ContentService() {
		// IntentService uses this name for its worker thread.
		super( "kwrn:content-service" );
	}

	@Override
	public final void onCreate() {
		super.onCreate();

		startTime = System.currentTimeMillis();
	}

	@Override
	public final void onDestroy() {
		super.onDestroy();

		// Example: created at 10000 ms and destroyed at 12500 ms logs "active for 2500 ms".
		// IntentService stops itself once its queue is drained, so this span can cover several
		// handled intents.
		final long time = System.currentTimeMillis() - startTime;
		Log2.root.debug( "active for " + time + " ms" );
	}

	/**
	 * Handle the passed Intent within a worker thread.
	 */
	@Override
	public final void onHandleIntent( final Intent intent ) {

		Log2.root.debug( "onHandleIntent " + intent );

		final String action = intent.getAction();
		final Bundle extras = intent.getExtras();

		final Intent broadcast;

		// Fetched anew for every intent. All branches use this manager for the network and parsing
		// work.
		final ContentManager manager = ContentManager.getInstance( this );

		if ( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATECONTENT".equals( action ) ) {

			// Without extras, maxAge becomes -1 and the arrays null. Null arrays are rejected
			// below by throwing, so a malformed request sends no broadcast at all.
			final long maxAge = extras != null ? extras.getLong( "maxage" ) : -1;
			final CharSequence[] urls = extras != null ? extras.getCharSequenceArray( "urls" ) : null;
			final Parcelable[] bounds = extras != null ? extras.getParcelableArray( "bounds" ) : null;

			if ( urls == null ) {
				throw new RuntimeException( "cannot handle intent, no content urls specified" );
			} else if ( bounds == null ) {
				throw new RuntimeException( "cannot handle intent, no bounds specified" );
			} else {

				// Starts as SUCCESS and is switched to FAILURE by whichever catch runs.
				broadcast = new Intent();

				broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATECONTENT_SUCCESS" );

				int index = 0;

				try {
					// URLs are processed in order with the same converted bounds. The first
					// exception leaves the loop, so later URLs are not loaded and the single
					// FAILURE broadcast reports only that exception.
					while ( index < urls.length ) {
						updateContent2( manager, urls[ index ], ServiceAreaService.toLatLngBounds( bounds ), maxAge );
						++index;
					}
				} catch ( final IOException e ) {
					Log2.root.errorWithException( e, "updateContent" );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATECONTENT_FAILURE" );
					broadcast.putExtra( "error", e );
				} catch ( final JSONException e ) {
					Log2.root.errorWithException( e, "updateContent" );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATECONTENT_FAILURE" );
					broadcast.putExtra( "error", e );
				} catch ( final RestException e ) {
					Log2.root.errorWithException( e, "updateContent" );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATECONTENT_FAILURE" );
					broadcast.putExtra( "error", e );
				}
			}
		} else if ( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPICS".equals( action ) ) {
			long maxAge = extras != null ? extras.getLong( "maxage" ) : -1;

			CharSequence[] urls = extras != null ? extras.getCharSequenceArray( "urls" ) : null;

			CharSequence[] topicIds = extras != null ? extras.getCharSequenceArray( "topicids" ) : null;

			CharSequence[] tokens = extras != null ? extras.getCharSequenceArray( "tokens" ) : null;

			Parcelable[] bounds = extras != null ? extras.getParcelableArray( "bounds" ) : null;

			// Every array must line up with urls index by index: three URLs need exactly three
			// topic ids and three tokens. The bounds array is not checked and is passed as read to
			// every topic.
			if ( urls == null || urls.length == 0 ) {
				throw new RuntimeException( "cannot handle intent, no content urls specified" );
			} else if ( topicIds == null || topicIds.length != urls.length ) {
				throw new RuntimeException( "cannot handle intent, topicIds not correctly specified" );
			} else if ( tokens == null || tokens.length != urls.length ) {
				throw new RuntimeException( "cannot handle intent, tokens not correctly specified" );
			} else {

				// One Intent is reused for all topics; only the topic id, action and error change
				// between iterations.
				final Intent item = new Intent();

				for ( int i = 0; i < urls.length; ++i ) {
					// an earlier topic's error must not reach a later topic's broadcast
					item.removeExtra( "error" );
					item.putExtra( "topicid", topicIds[ i ] );

					try {
						updateTopic2( manager, urls[ i ], topicIds[ i ], tokens[ i ],
								ServiceAreaService.toLatLngBounds( bounds ), maxAge );

						item.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPIC_SUCCESS" );
					} catch ( final IOException e ) {
						Log2.root.errorWithException( e, "updateTopic %s", topicIds[ i ] );

						item.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPIC_FAILURE" );
						item.putExtra( "error", e );
					} catch ( final JSONException e ) {
						Log2.root.errorWithException( e, "updateTopic %s", topicIds[ i ] );

						item.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPIC_FAILURE" );
						item.putExtra( "error", e );
					} catch ( final RestException e ) {
						Log2.root.errorWithException( e, "updateTopic %s", topicIds[ i ] );

						item.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPIC_FAILURE" );
						item.putExtra( "error", e );
					} finally {
						// Sent in finally, so each attempted topic yields its own broadcast even
						// when it fails. The copy fixes this topic's extras before the next
						// iteration changes item.
						LocalBroadcaster.getInstance( this ).sendBroadcast( new Intent( item ) );
					}
				}
			}

			// not used
			broadcast = null;

		} else if ( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPIC".equals( action ) ) {

			// Only url and topic id are required here; a missing token or bounds array is passed
			// on as null.
			final long maxAge = extras != null ? extras.getLong( "maxage" ) : -1;
			final CharSequence url = extras != null ? extras.getCharSequence( "url" ) : null;
			final CharSequence topicId = extras != null ? extras.getCharSequence( "topicid" ) : null;
			final CharSequence token = extras != null ? extras.getCharSequence( "token" ) : null;
			final Parcelable[] bounds = extras != null ? extras.getParcelableArray( "bounds" ) : null;

			if ( url == null ) {
				throw new RuntimeException( "cannot handle intent, no content url specified" );
			} else if ( topicId == null ) {
				throw new RuntimeException( "cannot handle intent, no topic specified" );
			} else {

				broadcast = new Intent();

				broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPIC_SUCCESS" );
				// Set before the request, so success and failure broadcasts both carry the topic
				// id.
				broadcast.putExtra( "topicid", topicId );

				try {
					updateTopic2( manager, url, topicId, token, ServiceAreaService.toLatLngBounds( bounds ), maxAge );
				} catch ( final IOException e ) {
					Log2.root.errorWithException( e, "updateTopic %s", topicId );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPIC_FAILURE" );
					broadcast.putExtra( "error", e );
				} catch ( final JSONException e ) {
					Log2.root.errorWithException( e, "updateTopic %s", topicId );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPIC_FAILURE" );
					broadcast.putExtra( "error", e );
				} catch ( final RestException e ) {
					Log2.root.errorWithException( e, "updateTopic %s", topicId );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_UPDATETOPIC_FAILURE" );
					broadcast.putExtra( "error", e );
				}
			}
		} else if ( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_LOADTOPICDESCRIPTION".equals( action ) ) {

			final CharSequence url = extras != null ? extras.getCharSequence( "url" ) : null;
			final CharSequence id = extras != null ? extras.getCharSequence( "topicid" ) : null;
			final CharSequence token = extras != null ? extras.getCharSequence( "topictoken" ) : null;

			if ( url == null ) {
				throw new RuntimeException( "cannot handle intent, no base url specified" );
			} else if ( id == null ) {
				throw new RuntimeException( "cannot handle intent, no topic id specified" );
			} else {

				broadcast = new Intent();

				try {
					final TopicDescription description = manager.loadTopicDescription2( url, id, token, null );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_LOADTOPICDESCRIPTION_SUCCESS" );
					broadcast.putExtra( "topicdescription", description );
					// The token is echoed back and may be null.
					broadcast.putExtra( "topictoken", token );

					// The device density selects which icon and background link variant is
					// requested.
					final float dpi = DeviceInfo.getDpi( this );

					// Resource requests are queued only after the description loaded successfully.
					// They are handled only after this intent returns, each producing its own
					// LOADTOPICRESOURCE broadcast.
					if ( description.hasIcon() ) {

						final String link = description.getIcon( dpi );

						// resource type 1: icon
						requestTopicResource( this, link, description.getId(), 1 );
					}

					if ( description.hasBackground() ) {

						final String link = description.getBackground( dpi );

						// resource type 2: background
						requestTopicResource( this, link, description.getId(), 2 );
					}
				} catch ( final IOException e ) {
					// Failure broadcasts in this branch carry only the action and the error, not
					// the topic id or token.
					Log2.root.errorWithException( e, "loadTopicDescription" );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_LOADTOPICDESCRIPTION_FAILURE" );
					broadcast.putExtra( "error", e );
				} catch ( final JSONException e ) {
					Log2.root.errorWithException( e, "loadTopicDescription " );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_LOADTOPICDESCRIPTION_FAILURE" );
					broadcast.putExtra( "error", e );
				} catch ( final RestException e ) {
					Log2.root.errorWithException( e, "loadTopicDescription" );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_LOADTOPICDESCRIPTION_FAILURE" );
					broadcast.putExtra( "error", e );
				}
			}
		} else if ( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_LOADTOPICRESOURCE".equals( action ) ) {

			final CharSequence url = extras != null ? extras.getCharSequence( "url" ) : null;
			final CharSequence topicId = extras != null ? extras.getCharSequence( "topicid" ) : null;
			// An absent type reads as 0 and is rejected below.
			final int type = extras != null ? extras.getInt( "resourcetype" ) : 0;

			if ( url == null ) {
				throw new RuntimeException( "cannot handle intent, no url specified" );
			} else if ( topicId == null ) {
				throw new RuntimeException( "cannot handle intent, no topic id specified" );
			} else if ( type == 0 ) {
				throw new RuntimeException( "cannot handle intent, no resource type specified" );
			} else {

				broadcast = new Intent();

				try {
					final byte[] resource;

					// Type 1 loads the icon; every other non-zero value, including 2, loads the
					// background.
					if ( type == 1 ) {
						resource = manager.loadTopicIcon2( url, topicId );
					} else {
						resource = manager.loadTopicBackground2( url, topicId );
					}

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_LOADTOPICRESOURCE_SUCCESS" );
					broadcast.putExtra( "topicid", topicId );
					broadcast.putExtra( "resourcetype", type );
					broadcast.putExtra( "topicresource", resource );
				} catch ( final IOException e ) {
					Log2.root.errorWithException( e, "loadTopicResource" );

					broadcast.setAction( "de.fraunhofer.fokus.android.telderio.service.ContentService.ACTION_LOADTOPICRESOURCE_FAILURE" );
					broadcast.putExtra( "error", e );
				}
			}
		} else {
			// Unknown actions are logged and produce no broadcast.
			Log2.root.error( "unexpected action: %s", action );

			broadcast = null;
		}

		// broadcast is null for unknown actions and for UPDATETOPICS, which already sent its
		// per-topic broadcasts inside its loop.
		if ( broadcast != null ) {
			LocalBroadcaster.getInstance( this ).sendBroadcast( broadcast );
		}
	}
}
