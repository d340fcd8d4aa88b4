/*
 * Loads several stored alerts by id in one background task. compute puts one bound placeholder per
 * id into an IN clause and queries the alerts table of the provider's database. It builds each
 * Alert from the row's JSON and then sets its read flag and incident id. Rows arrive in cursor
 * order, ids with no row are left out, and a repeated id still matches its row only once. The
 * listener goes into the inherited handler field before the query runs.
 */
package de.fraunhofer.fokus.android.telderio.content;

import android.database.Cursor;

import app.log.Log2;
import app.task.CallbackTask;
import app.task.CompletionHandler;


import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public final class AlertDetailsLoader extends CallbackTask<Alert[]> {

    public final ContentManager          provider;
    public final CompletionHandler       listener;
    public final String[]                alertIds;

    public AlertDetailsLoader(final ContentManager provider, final CompletionHandler<Alert[]> listener, final String[] alertIds) {
        this.provider = provider;
        this.listener = listener;
        this.alertIds = alertIds;
    }

    @Override
    public final Alert[] compute() throws Throwable {
        handler = listener;
        final ContentDatabase database = provider.database;
        Log2.root.debug("readAlertDetails( " + Arrays.toString(alertIds) + " )");
        final StringBuilder params       = new StringBuilder();
        final StringBuilder placeholders = new StringBuilder();
        final String[]      args         = new String[alertIds.length];
        int index = 0;
        for (final String id : alertIds) {
            params.append(",\"");
            params.append(id);
            params.append('"');
            placeholders.append(",?");
            args[index++] = String.valueOf(id);
        }
        // params is used only for the debug log. substring(1) drops the leading comma, so ids
        // {"a","b"} give "a","b" here and ?,? for the placeholders. An empty alertIds array leaves
        // both strings empty, and substring(1) then throws, so at least one id is required.
        final String param = params.toString().substring(1);
        Log2.root.debug("readAlertDetails: param = " + param);
        final ArrayList<Alert> alerts = new ArrayList<>(5);
        // ids are bound as query arguments, one placeholder per id
        final Cursor cursor = database.database.rawQuery("SELECT json, read, incident_id FROM alerts WHERE id in (" + placeholders.toString().substring(1) + ")", args);
        try {
            while (cursor.moveToNext()) {
                final String  json     = cursor.getString(0);
                // The read column is stored as an integer, and any non-zero value counts as read.
                final boolean read     = cursor.getInt(1) != 0;
                final String  incident = cursor.getString(2);
                final Alert   alert    = new Alert(new JSONObject(json));
                alert.setRead(read);
                alert.setIncident(incident);
                alerts.add(alert);
            }
        } catch (JSONException e) {
            throw new RuntimeException("Could not read alert data from db", e);
        } finally {
            cursor.close();
        }
        return alerts.toArray(new Alert[alerts.size()]);
    }

}
