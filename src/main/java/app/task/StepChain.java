package app.task;

import android.view.ViewGroup;

/**
 * Step in a chain that can start, finish and reach its neighbours.
 * An alert page (PlaceDetailsView) runs a plugin's step for its current alert: finish, next,
 * previous, start, in that order.
 */
public interface StepChain {
    /**
     * Ends the step shown for the alert before.
     */
    void finish();

    /**
     * The alert the step is about: its id, incident, provider, event code and severity.
     */
    StepChain next(String alertId, String incidentId, String providerId, String eventCode, String severity);

    /**
     * Where the step shows (an alert page's extension area) and for which kind of subscription
     * (Subscription.TYPE_*).
     */
    StepChain previous(ViewGroup parent, int subscriptionType);

    /**
     * Shows the step in the parent given to previous.
     */
    void start();
}
