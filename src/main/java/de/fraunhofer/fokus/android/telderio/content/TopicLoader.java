/*
 * Looks up the incident_index row for a topic name. It rebuilds a Topic from the row's JSON and
 * its stored url, ETag and timestamp, then has the database delete that topic by its URL. compute
 * returns null in every case, so the listener receives no Topic.
 */
package de.fraunhofer.fokus.android.telderio.content;

import android.database.Cursor;

import app.log.Log2;
import app.task.CallbackTask;
import app.task.CompletionHandler;

import org.json.JSONException;
import org.json.JSONObject;

public final class TopicLoader extends CallbackTask {

    public final CompletionHandler          listener;
    public final ContentDatabase            database;
    public final CharSequence               topicName;

    public TopicLoader(final CompletionHandler listener, final ContentDatabase provider, final String name) {
        this.listener  = listener;
        this.database  = provider;
        this.topicName = name;
    }

    @Override
    public final Object compute() throws Throwable {
        handler     = listener;
        Log2.root.debug("findTopic( " + topicName + " )");
        // SELECT * makes the reads positional: columns 0, 1, 2 and 5 are taken as url, ETag,
        // timestamp and JSON. Any change to the table's column order breaks this mapping.
        final Cursor cursor = database.database.rawQuery("SELECT * FROM incident_index WHERE topic = ?;", new String[] {topicName.toString()});
        Topic topic;
        try {
            String json = null;
            try {
                if (cursor.move(1)) {
                    final String url       = cursor.getString(0);
                    final String eTag      = cursor.getString(1);
                    final long   timestamp = cursor.getLong(2);
                    json = cursor.getString(5);
                    topic = new Topic(new JSONObject(json));
                    topic.setId(topicName.toString());
                    topic.setUrl(url);
                    topic.setETag(eTag);
                    topic.setTimestamp(timestamp);
                } else {
                    topic = null;
                }
            } catch (JSONException e) {
                throw new RuntimeException("Could not read topic data from db: " + json, e);
            }
        } finally {
            // The cursor is closed here, before deleteTopic runs, so the delete does not overlap
            // the open read.
            cursor.close();
        }
        // When no row matches, topic is null and there is nothing to delete.
        if (topic != null)
            database.deleteTopic(topic.getUrl());
        return null;
    }

}
