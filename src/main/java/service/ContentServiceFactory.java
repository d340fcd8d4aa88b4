package service;

import android.content.Context;

import java.util.HashMap;
import java.util.Locale;

import app.alert.ResourceUtil;
import app.support.DeviceInfo;

import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaStore;

import de.quadeza.telderio.R;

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
     * The shared factory, which its first caller (the plugin's details or its survey on an alert's
     * page) builds with this device's config. Synchronized on the class, so all callers share one.
     */
    public static synchronized ContentServiceFactory getInstance(Context context) {
        if (instance == null) {
            String deviceId = DeviceInfo.getDeviceId(context);
            String versionName = ResourceUtil.getVersionName(context);
            int versionCode = DeviceInfo.getVersionCode(context);
            String language = Locale.getDefault().getLanguage();
            String bundleId = context.getString(R.string.bundle_id);
            instance = new ContentServiceFactory(context,
                    new ContentClient.ClientConfig(deviceId, DeviceInfo.getAppLabel(context) + "/" + versionName,
                            versionCode, bundleId, language),
                    ResponseStore.getInstance(context));
        }
        return instance;
    }

    /**
     * Builds a new client on every call. Returns null when no URL is stored for "kwrn_de".
     */
    public final ContentClient create() {
        return create("kwrn_de");
    }

    /**
     * Builds a new client for the content service of the provider (an alert's, for its survey).
     * Returns null when no URL is stored for it.
     */
    public final ContentClient create(String providerId) {

        ServiceAreaStore sstore = ServiceAreaStore.getInstance(this.context);
        String url = sstore.readUrl(providerId);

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
