/*
 * Builds a one-off request that is not cached. It first resolves the provider's content URL
 * through a ContentUrlTask dependency, then posts a JSON acknowledgement for one alert to that
 * URL.
 */
package app.fetch;

import android.content.Context;

import app.net.ApiClient;
import app.net.HttpResponse;

import de.fraunhofer.fokus.android.util.net.RestException;

import java.util.concurrent.Future;

import org.json.JSONObject;

/**
 * Requests about a single alert.
 */
public final class AlertRequests {

    /**
     * Tells the alert's provider that the user has read it: POST
     * {content url}/incidents/{incident}/{alert}/response. Answers true on success.
     */
    public static Request<Boolean> acknowledge(final Context context, final String providerId,
                                               final String incidentId, final String alertId) {
        final Request<Boolean> request = new Request<Boolean>() {
            @Override
            public Object call() throws Exception {
                super.call();
                // The only dependency's future gives the content URL. A failure there propagates
                // as an ExecutionException and nothing is posted.
                final String contentUrl = (String) ((Future) getFutures().get(0)).get();
                // The body carries four fields: action "acknowledge", object "alert", and the
                // incident and alert ids, which also appear in the URL path.
                final String body = new JSONObject().put("action", "acknowledge").put("object", "alert")
                        .put("incident", incidentId).put("alert", alertId).toString();
                final HttpResponse response = ApiClient.doRequest2(context, 5,
                        contentUrl + "/incidents/" + incidentId + "/" + alertId + "/response", body, null, 1, null);
                // Any status outside 200–299 fails the request. For example, 404 gives 404/100 = 4
                // and throws RestException(404), while 204 gives 2 and passes.
                if (response.statusCode / 100 != 2) {
                    throw new RestException(response.statusCode);
                }
                return Boolean.TRUE;
            }
        };
        request.addTask(ContentUrlTask.getInstance(context, providerId));
        return request;
    }
}
