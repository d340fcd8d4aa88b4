/*
 * Hooks into the Play services Api client-building step, which hands over a context, looper,
 * settings, options and callbacks. The options are cast to ClientOptions, so any other options
 * type throws ClassCastException.
 */
package app.auth.client;

import android.content.Context;
import android.os.Looper;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;

import internal.ClientSettings;

public final class ClientBuilder extends Api.AbstractClientBuilder {
    @Override
    public final Api.Client buildClient(Context context, Looper looper, ClientSettings settings, Api.ApiOptions options,
            GoogleApiClient.ConnectionCallbacks callbacks, GoogleApiClient.OnConnectionFailedListener listener) {
        ClientOptions clientOptions = (ClientOptions) options;
        throw null;
    }
}
