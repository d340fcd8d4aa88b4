/*
 * A shared request cached per bounds. It waits for ProviderListTask, then updates content from
 * each provider whose service area covers the bounds, limited to those bounds and refreshed with
 * the short interval.
 */
package app.fetch;

import android.content.Context;

import com.google.android.gms.maps.model.LatLngBounds;

import de.fraunhofer.fokus.android.telderio.content.ContentManager;
import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaManager;

import java.util.concurrent.Future;

import service.AlertConstants;

/**
 * Updates the alerts of every provider whose service area covers the bounds.
 */
public final class ServiceAreaSyncTask extends Request {

    public final Context context;
    public final LatLngBounds bounds;

    public ServiceAreaSyncTask(Context context, LatLngBounds bounds) {
        this.context = context;
        this.bounds = bounds;
        addTask(ProviderListTask.getInstance(context));
    }

    public static synchronized ServiceAreaSyncTask getInstance(Context context, LatLngBounds bounds) {
        // Keyed by the string form of the bounds, so bounds that print the same corners share one
        // instance.
        final String key = createKey(ServiceAreaSyncTask.class, bounds);
        ServiceAreaSyncTask instance = (ServiceAreaSyncTask) getCached(key);
        if (instance == null) {
            instance = new ServiceAreaSyncTask(context.getApplicationContext(), bounds);
            putCached(key, instance);
        }
        return instance;
    }

    @Override
    public final Object call() throws Exception {
        // The get() on the provider list's future that follows makes getContentUrls see the
        // refreshed areas, and rethrows a failure of that refresh.
        super.call();
        ((Future) getFutures().get(0)).get();
        // A one-element array, because getContentUrls and updateContent both take arrays of
        // bounds.
        final LatLngBounds[] area = {bounds};
        final ContentManager content = ContentManager.getInstance(context);
        for (final String url : ServiceAreaManager.getInstance(context).getContentUrls(area)) {
            content.updateContent(url, area, AlertConstants.shortInterval);
        }
        return null;
    }
}
