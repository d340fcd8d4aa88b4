/*
 * Runs a background delete of one topic's stored description. compute converts topicId to a
 * String, passes it to deleteTopicDescription and returns null.
 */
package de.fraunhofer.fokus.android.telderio.content;

import app.task.CallbackTask;
import app.task.CompletionHandler;

public final class TopicSaver extends CallbackTask {

    public final CompletionHandler          listener;
    public final ContentDatabase            database;
    public final CharSequence               topicId;

    public TopicSaver(final CompletionHandler listener, final ContentDatabase provider, final String topicId) {
        this.listener  = listener;
        this.database  = provider;
        this.topicId   = topicId;
    }

    @Override
    public final Object compute() throws Throwable {
        // The listener becomes the inherited handler before the delete runs.
        handler     = listener;
        final String    id          = topicId.toString();
        database.deleteTopicDescription(id);
        return null;
    }

}
