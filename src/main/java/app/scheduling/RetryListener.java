/*
 * Receives requests to retry work for a context at a given attempt number.
 */
package app.scheduling;

import p2.s_2;

public interface RetryListener {

    void retry(s_2 context, int attempt);

    void retryIfAllowed(s_2 context, int attempt, boolean isRetryAllowed);
}
