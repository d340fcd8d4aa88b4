/*
 * Looks up the backend base URL in private preferences and falls back to a string resource.
 */
package config;

import android.content.Context;

import de.quadeza.telderio.R;

/**
 * Where the backend is: the "base_url" setting in the "kwrn:pref:id:server" preferences, else the
 * string resource server_base_url. The URL ends with "/".
 */
public final class ServerConfig {
    public static String getBaseUrl(Context context) {
        // The resource default is read on every call, even when the preference is set, because
        // Java evaluates the argument first.
        return context.getSharedPreferences("kwrn:pref:id:server", Context.MODE_PRIVATE)
                .getString("base_url", context.getString(R.string.server_base_url));
    }
}
