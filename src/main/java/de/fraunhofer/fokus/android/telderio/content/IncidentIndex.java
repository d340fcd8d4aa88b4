package de.fraunhofer.fokus.android.telderio.content;

import android.os.Parcel;
import android.os.Parcelable;

import app.log.Log2;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A <code>IncidentIndex</code> parses and manages the content or incidents index.
 * 
 *
 */
public final class IncidentIndex implements Parcelable {

	/**
	 * Fields are read in the same order writeToParcel writes them.
	 */
	public static final Parcelable.Creator<IncidentIndex>	CREATOR	= new Parcelable.Creator<IncidentIndex>() {
																				@Override
																				public IncidentIndex createFromParcel(
																						final Parcel parcel ) {
																					try {
																						final String string = parcel
																								.readString();
																						final String etag = parcel
																								.readString();
																						final long timestamp = parcel
																								.readLong();

																						Log2.root.debug( "creating index from json" );
																						final IncidentIndex result = new IncidentIndex(
																								new JSONObject( string ) );

																						// An empty etag keeps the field's default of "".
																						if ( !etag.isEmpty() ) {
																							result.setETag( etag );
																						}

																						result
																								.setTimestamp( timestamp );

																						return result;
																					} catch ( final JSONException e ) {
																						throw new RuntimeException( e );
																					}
																				}

																				@Override
																				public IncidentIndex[] newArray(
																						final int size ) {
																					return new IncidentIndex[ size ];
																				}
																			};;

	public static final IncidentIndex						EMPTY;

	static {
		try {
			// EMPTY is one shared instance, and its etag and timestamp setters change it for every
			// user.
			EMPTY = new IncidentIndex( new JSONObject( "{\"incidents\": []}" ) );
		} catch ( final JSONException e ) {
			throw new RuntimeException( e );
		}
	}

	private String											etag			= "";

	private final JSONArray									entries;
	private final JSONObject								json;
	private long											timestamp	= 0;

	/**
	 * Constructor, creates a new <code>Index</code> from a pre-loaded and already parsed JSON; without JSON an empty
	 * index is created.
	 */
	public IncidentIndex( JSONObject json ) throws RuntimeException {
		try {
			// A null json becomes an index with no incidents. A json without an "incidents" array
			// throws a RuntimeException.
			if ( json == null )
				json = new JSONObject( "{\"incidents\": []}" );

			this.json = json;
			// getJSONArray throws instead of returning null, so entries is never null once
			// construction succeeds.
			this.entries = json.getJSONArray( "incidents" );
		} catch ( final JSONException e ) {
			throw new RuntimeException( e );
		}
	}

	public Entry getEntry( final int index ) throws RuntimeException {
		try {
			// Builds a new Entry on every call and re-parses its bbox; an index out of range
			// throws a RuntimeException.
			return entries != null ? new Entry( entries.getJSONObject( index ) ) : null;
		} catch ( final JSONException e ) {
			throw new RuntimeException( e );
		}
	}

	@Override
	public void writeToParcel( Parcel out, int flags ) {
		out.writeString( json.toString() );
		out.writeString( etag == null ? "" : etag );
		out.writeLong( timestamp );
	}

	/**
	 * Returns the internal object itself, so changes to it alter this index.
	 */
	public JSONObject asJson() {
		return json;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	public int getCount() {
		return entries != null ? entries.length() : 0;
	}

	/**
	 * Get ETag of received content
	 */
	public String getETag() {
		return etag;
	}

	/**
	 * Get Timestamp of received content
	 */
	public long getTimestamp() {
		return timestamp;
	}

	/**
	 * Set ETag of received content
	 */
	public void setETag( String etag ) {
		this.etag = etag;
	}

	/**
	 * Set Timestamp of received content
	 */
	public void setTimestamp( long timestamp ) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return json != null ? json.toString() : "{\"incidents\": []}";
	}

	/**
	 * An <code>Entry</code> reflects a single entry in the index file and stores information about a topic which
	 * are necessary to access and load the topic.
	 */
	public static class Entry {

		private final LatLngBounds	bbox;

		private final JSONObject	json;

		/**
		 * Constructor, creates a new <code>Entry</code> from a provided JsonObject.
		 */
		public Entry( final JSONObject json ) throws RuntimeException {
			this.json = json;

			try {
				final JSONArray bbox = json.getJSONArray( "bbox" );

				// The bbox is [lon, lat, lon, lat] with the southwest corner first. For example,
				// [13.0, 52.0, 14.0, 53.0] gives southwest (52, 13) and northeast (53, 14).
				// LatLngBounds rejects a southwest latitude above the northeast one.
				if ( bbox.length() != 4 ) {
					throw new JSONException( "improper bbox: " + bbox );
				} else {
					this.bbox = new LatLngBounds( new LatLng( bbox.getDouble( 1 ), bbox.getDouble( 0 ) ), new LatLng(
							bbox.getDouble( 3 ), bbox.getDouble( 2 ) ) );
				}
			} catch ( final JSONException e ) {
				throw new RuntimeException( e );
			}
		}

		/**
		 * Returns ETag of topic.
		 */
		public String getETag() {
			try {
				// Throws a RuntimeException when the entry has no "etag".
				return json.getString( "etag" );
			} catch ( final JSONException e ) {
				throw new RuntimeException( e );
			}
		}

		/**
		 * Returns the id of the topic.
		 * 
		 * @return the topic id
		 */
		public String getId() {
			try {
				return json.getString( "id" );
			} catch ( final JSONException e ) {
				throw new RuntimeException( e );
			}
		}

		/**
		 * Returns the provider id of the topic.
		 * 
		 * @return the provider id
		 */
		public String getProviderId() throws RuntimeException {
			try {
				return json.getString( "provider_id" );
			} catch ( final JSONException e ) {
				throw new RuntimeException( e );
			}
		}

		public LatLngBounds getBBox() {
			return bbox;
		}

		@Override
		public String toString() {
			return json.toString();
		}

	}
}
