/*
 * A request that is not cached and has no dependencies. It forwards one subscription id to
 * ProfileManager.sendTestAlert and answers true once that call returns without throwing.
 */
package app.fetch;

import android.content.Context;

import profile.ProfileManager;

/**
 * Asks the profile server to send a test alert to this device for one subscription. Answers true
 * once the server has accepted it; a RestException (HTTP status), IOException or ProfileException
 * (no push handle, device not synced) reaches the handler as the failure.
 */
public final class TestAlertRequest extends Request<Boolean> {

    public final Context context;
    public final String subscriptionId;

    public TestAlertRequest(final Context context, final String subscriptionId) {
        this.context = context;
        this.subscriptionId = subscriptionId;
    }

    @Override
    public Object call() throws Exception {
        // Only waits for predecessors set when this request is submitted as someone else's
        // dependency.
        super.call();
        ProfileManager.getInstance(context).sendTestAlert(subscriptionId);
        return Boolean.TRUE;
    }
}
