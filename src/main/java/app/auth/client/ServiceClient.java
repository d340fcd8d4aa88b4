/*
 * Api client contract that adds disconnect and a ClientListener hook.
 */
package app.auth.client;

import com.google.android.gms.common.api.Api;

import listeners.ClientListener;

public interface ServiceClient extends Api.Client {
    void disconnect();

    void setListener(ClientListener listener);
}
