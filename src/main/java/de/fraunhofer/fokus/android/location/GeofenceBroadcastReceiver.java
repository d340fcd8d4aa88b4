/*
 * Base receiver that turns a geofencing broadcast into a callback for subclasses. On the first
 * broadcast this instance sees, onReceive caches the application context and calls onAttached. It
 * then rebuilds an event from the intent's error code, parcel-encoded geofence list and triggering
 * location. Events whose a field is not -1 are logged and dropped; all others lead to
 * onGeofenceEvent, which receives none of the parsed data.
 */
package de.fraunhofer.fokus.android.location;

import app.log.Log2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Parcel;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import s3.x_2;

/**
 * A BroadcastReceiver for geofencing events.
 */
public abstract class GeofenceBroadcastReceiver extends BroadcastReceiver {

    @Nullable
    public Context applicationContext;

    public GeofenceBroadcastReceiver() {
        super();
        applicationContext = null;
    }

    @Override
    public final void onReceive(final @NonNull Context context, final @Nullable Intent intent) {
        // applicationContext doubles as the attached flag, so onAttached runs once per receiver
        // instance, before any event handling.
        if( null == applicationContext ) {
            applicationContext = context.getApplicationContext();
            onAttached();
        }

        // read the geofencing event from the intent extras
        w3.c_2 geofencingEvent = null;
        if( null != intent ) {
            final int errorCode = intent.getIntExtra("gms_error_code", -1);
            intent.getIntExtra("com.google.android.location.intent.extra.transition", -1);
            final ArrayList serializedGeofences = (ArrayList) intent.getSerializableExtra("com.google.android.location.intent.extra.geofence_list");
            final ArrayList geofences;
            if( null == serializedGeofences ) {
                geofences = null;
            } else {
                geofences = new ArrayList<>(serializedGeofences.size());
                final int size = serializedGeofences.size();
                for (int index = 0; index < size; index++) {
                    // Each list entry must be a marshalled byte array. A Parcel is filled with it,
                    // rewound to position 0 so createFromParcel reads from the start, and recycled
                    // once the geofence is built.
                    final byte[] bytes = (byte[]) serializedGeofences.get(index);
                    final Parcel parcel = Parcel.obtain();
                    parcel.unmarshall(bytes, 0, bytes.length);
                    parcel.setDataPosition(0);
                    final x_2 geofence = x_2.CREATOR.createFromParcel(parcel);
                    parcel.recycle();
                    geofences.add(geofence);
                }
            }
            final Location triggeringLocation = (Location) intent.getParcelableExtra("com.google.android.location.intent.extra.triggering_location");
            if( null != geofences || errorCode != -1 )
                geofencingEvent = new w3.c_2(errorCode, geofences, triggeringLocation);
        }

        // A null intent, or one without geofences or an error code, is no geofencing event.
        if( null == geofencingEvent )
            return;

        // Any value other than -1 is treated as an error: 1000, 1001 and 1002 get their own log
        // text, all others the generic one, and onGeofenceEvent is not called.
        if( geofencingEvent.a != -1 ) {
            final String message;
            switch (geofencingEvent.a) {
                case 1000:
                    message = "Geofencing not available";
                    break;
                case 1001:
                    message = "Too many Geofences";
                    break;
                case 1002:
                    message = "Too many pending Intents";
                    break;
                default:
                    message = "Unknown Geofencing Error";
                    break;
            }
            Log2.root.error(message);
            return;
        }

        onGeofenceEvent();
    }

    public abstract void onGeofenceEvent();

    public abstract void onAttached();


}
