/*
 * Loads a single alert by id in a background task. compute reads the row's JSON, serialized
 * geometry blob, read flag and incident id from the alerts table. It rebuilds an Alert from the
 * JSON and attaches the other three values. It returns null when no row matches.
 */
package de.fraunhofer.fokus.android.telderio.content;

import android.database.Cursor;

import app.alert.SerializationUtil;
import app.log.Log2;
import app.task.CallbackTask;
import app.task.CompletionHandler;

import de.fraunhofer.fokus.android.telderio.geo.GeoJson;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlertLoader extends CallbackTask {

    public final ContentManager          provider;
    public final CompletionHandler       listener;
    public final String                  alertId;

    public AlertLoader(final ContentManager provider, final CompletionHandler aListener, final String alertId) {
        this.provider = provider;
        this.listener = aListener;
        this.alertId = alertId;
    }

    @Override
    public final Object compute() throws Throwable {
        handler = listener;
        final ContentDatabase database   = provider.database;
        Log2.root.debug("readAlert( , " + alertId + " )");
        final Cursor cursor = database.database.rawQuery("SELECT json, geometry, read, incident_id FROM alerts WHERE id = ?;", new String[] {alertId});
        Alert alert = null;
        try {
            String json = null;
            try {
                // move(1) steps from before the first row onto the first one and returns false
                // when the query found nothing, so only the first row is read.
                if (cursor.move(1)) {
                    json = cursor.getString(0);
                    final byte[]  blob     = cursor.getBlob(1);
                    final boolean read     = cursor.getInt(2) != 0;
                    final String  incident = cursor.getString(3);
                    // The geometry column holds a Java-serialized GeoJson. IO and class-lookup
                    // failures are rethrown as RuntimeException, and a blob of any other type
                    // fails the cast.
                    final GeoJson geometry = (GeoJson) SerializationUtil.deserialize(blob);
                    alert = new Alert(new JSONObject(json));
                    alert.setGeometry(geometry);
                    alert.setRead(read);
                    alert.setIncident(incident);
                }
            } catch (IOException | ClassNotFoundException e) {
                throw new RuntimeException("Could not read alert geometry from db", e);
            } catch (JSONException e) {
                // json is assigned before parsing, so this message carries the raw text that
                // failed to parse.
                throw new RuntimeException("Could not read alert data from db: " + json, e);
            }
        } finally {
            cursor.close();
        }
        return alert;
    }

}
