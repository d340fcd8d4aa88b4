/*
 * Request that, when called, loads the device profile and subscribes it to a topic unless a
 * subscription for that topic already exists.
 */
package fetch;

import android.content.Context;

import app.fetch.Request;

import de.fraunhofer.fokus.android.telderio.profile.Subscription;

import profile.ProfileManager;

/**
 * Subscribes the device to a provider topic taken from a subscription link.
 */
public final class TopicRequest extends Request<Subscription> {
    public final Context context;
    public final String topic;
    public final String provider;
    public final String token;

    public TopicRequest(Context context, String topic, String provider, String token) {
        this.context = context;
        this.topic = topic;
        this.provider = provider;
        this.token = token;
    }

    public static TopicRequest create(Context context, String topic, String provider, String token) {
        return new TopicRequest(context, topic, provider, token);
    }

    @Override
    public Object call() throws Exception {
        final ProfileManager manager = ProfileManager.getInstance(context);
        manager.loadDevice();
        final Subscription existing = manager.getTopicSubscription(topic);
        // A repeated link for the same topic returns the existing subscription unchanged, so its
        // token and enabled state are kept.
        if (existing != null) {
            return existing;
        }
        // Type 2 is Subscription.TYPE_TOPIC; an empty token is passed as null, the same as no
        // token.
        return manager.addSubscription(2, topic, topic, provider,
                (token == null || token.isEmpty()) ? null : token, true);
    }
}
