package service;

import android.content.Context;

import java.util.HashMap;

import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaStore;

public final class ContentServiceFactory {

    public final HashMap clients = new HashMap(5);

    public final ContentClient.ClientConfig config;
    public final Context context;
    public final ResponseStore preferences;

    public ContentServiceFactory(Context context, ContentClient.ClientConfig config, ResponseStore dataStore) {
        // The application context is kept so a shorter-lived context passed in is not retained.
        this.context = context.getApplicationContext();
        this.config = config;
        this.preferences = dataStore;
    }

    public static ContentServiceFactory instance;

    /**
     * Builds a new client on every call. Returns null when no URL is stored for "kwrn_de".
     */
    public final ContentClient create() {

        ServiceAreaStore sstore = ServiceAreaStore.getInstance(this.context);
        String url = sstore.readUrl("kwrn_de");

        if (url == null) {
            return null;
        }

        // Relative paths such as "response" resolve under the base only when it ends in "/".
        // Otherwise its last segment is replaced.
        if (!url.endsWith("/")) {
            url += "/";
        }

        return new ContentClient(this.context, url, this.config.apiKey, this.config.userAgent, this.config.version, this.config.clientName, this.config.language);
    }
}
