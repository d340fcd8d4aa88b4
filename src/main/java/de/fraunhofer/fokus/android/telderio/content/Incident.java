/*
 * Wraps one incident's JSON object and reads its "id" and the alert ids in its optional "alerts"
 * array. It also carries an ETag and a timestamp that are kept beside the JSON, not inside it. As
 * a Parcelable, writeToParcel writes the JSON text, then the ETag with null written as an empty
 * string, then the timestamp. CREATOR reads these back in the same order and leaves the ETag null
 * when it was written empty.
 */
package de.fraunhofer.fokus.android.telderio.content;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Incident implements Parcelable {

	public static final Parcelable.Creator<Incident>	CREATOR	= new Parcelable.Creator<Incident>() {

																	@Override
																	@SuppressWarnings("synthetic-access")
																	public final Incident createFromParcel(
																			final Parcel parcel ) {
																		try {
																			final String string = parcel.readString();
																			final String etag = parcel.readString();
																			final long timestamp = parcel.readLong();

																			// Malformed JSON text surfaces as an unchecked
																			// RuntimeException, because createFromParcel cannot
																			// declare JSONException.
																			final Incident result = new Incident( new JSONObject( string ) );
																			
																			if ( !etag.isEmpty() ) {
																				result.setETag( etag );
																			}

																			result.setTimestamp( timestamp );
																			
																			return result;
																		} catch ( final JSONException e ) {
																			throw new RuntimeException( e );
																		}
																	}

																	@Override
																	public final Incident[] newArray( final int size ) {
																		return new Incident[ size ];
																	}
																};

	private static final String							LOG		= "de.fraunhofer.fokus.android.telderio.content.Incident";

	private final JSONArray								alerts;
	private final JSONObject							json;
	private String										etag;
	private long										timestamp;

	public Incident( final JSONObject json ) throws RuntimeException {
		this.json = json;
		// optJSONArray gives null when "alerts" is absent or not an array, and getCount then
		// reports 0.
		this.alerts = json.optJSONArray( "alerts" );
	}

	public String getAlertId( final int index ) {
		try {
			return alerts.getString( index );
		} catch ( final JSONException e ) {
			throw new RuntimeException( e );
		}
	}

	public int getCount() {
		return alerts != null ? alerts.length() : 0;
	}

	public String getETag() {
		return etag;
	}

	public String getId() throws RuntimeException {
		try {
			return json.getString( "id" );
		} catch ( final JSONException e ) {
			throw new RuntimeException( e );
		}
	}

	public long getTimestamp() {
		return timestamp;
	}

	public boolean hasAlert( final String id ) {

		// A linear scan that compares ids with equals; a null id never matches.
		for ( int i = 0, c = getCount(); i < c; ++i ) {
			if ( getAlertId( i ).equals( id ) ) {
				return true;
			}
		}

		return false;
	}

	public void setETag( String etag ) {
		this.etag = etag;
	}
	
	public void setTimestamp( final long timestamp ) {
		this.timestamp = timestamp;
	}

	@Override
	public String toString() {
		return json.toString() + ", etag=" + etag;
	}

	@Override
	public void writeToParcel( final Parcel out, final int flags ) {
		out.writeString( json.toString() );
		out.writeString( etag == null ? "" : etag );
		out.writeLong( timestamp );
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
