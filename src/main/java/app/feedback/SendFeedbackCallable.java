/*
 * Deferred body of the send step in FeedbackPresenter.sendFeedback. Each call writes the feedback
 * id and time to the factory's preferences. It then gets, or creates and caches, the content
 * client stored under a fixed key. It returns a Completable that posts the feedback on the IO
 * scheduler. When no client is available, the Completable fails instead of throwing.
 */
package app.feedback;

import de.fraunhofer.fokus.android.telderio.spell.Feedback;

import io.reactivex.Completable;
import io.reactivex.Scheduler;
import io.reactivex.internal.operators.completable.CompletableError;
import io.reactivex.internal.operators.completable.CompletableSubscribeOn;
import io.reactivex.schedulers.Schedulers;

import java.util.concurrent.Callable;

import service.ContentClient;
import service.ContentServiceFactory;

/**
 * Stores the feedback id and time and builds the request that sends the feedback.
 */
public final class SendFeedbackCallable implements Callable {

    public final FeedbackPresenter presenter;

    public final Feedback feedback;

    public SendFeedbackCallable(FeedbackPresenter presenter, Feedback feedback) {
        this.presenter = presenter;
        this.feedback = feedback;
    }

    @Override
    public final Object call() {
        // presenter.client must be set before sendFeedback runs, or this line throws
        // NullPointerException.
        ContentServiceFactory factory = presenter.client;
        // Id and time are stored before the request is built, so they are kept even if sending
        // later fails.
        factory.preferences.preferences.edit().putString("last_feedback_id", feedback.feedbackId).apply();
        // This time is taken at subscription, so it can differ slightly from the Feedback's
        // timestamp and from the presenter's feedbackTime.
        factory.preferences.preferences.edit().putLong("last_feedback_time", System.currentTimeMillis()).apply();

        ContentClient client;
        // Locking on the factory makes the get-then-put step atomic, so concurrent sends do not
        // create two clients for the same key.
        synchronized (factory) {
            client = (ContentClient) factory.clients.get("kwrn_de");
            if (client == null) {
                client = factory.create();
                factory.clients.put("kwrn_de", client);
            }
        }
        Completable request;
        if (client != null) {
            request = client.service.postResponse(feedback);
        } else {
            // The failure reaches the subscriber as an error, which in sendFeedback is LogConsumer
            // kind 3, so nothing is shown to the user.
            request = new CompletableError(
                    new IllegalArgumentException("Cannot send feedback; kwrn_de content url is not known"));
        }
        Scheduler scheduler = Schedulers.io();
        if (scheduler == null) {
            throw new NullPointerException("scheduler is null");
        }
        // subscribeOn moves the post off the calling thread; sendFeedback switches back with
        // observeOn before updating the view.
        return new CompletableSubscribeOn(request, scheduler);
    }
}
