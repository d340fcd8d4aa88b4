/*
 * Shared link between Loader and the content syncs. It waits for the device sync, then refreshes
 * the service areas for the profile's bounds using the long interval. ContentSyncer and
 * ServiceAreaSyncTask both add the cached instance as their first dependency.
 */
package app.fetch;

import android.content.Context;

import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaManager;

import java.util.concurrent.Future;

import profile.ProfileManager;
import service.AlertConstants;

/**
 * Updates the service areas (and so the providers' content urls) around the device's places,
 * once the device is synced.
 */
public final class ProviderListTask extends Request {

    public final Context context;

    public ProviderListTask(Context context) {
        this.context = context;
        addTask(Loader.getInstance(context));
    }

    public static synchronized ProviderListTask getInstance(Context context) {
        final String key = createKey(ProviderListTask.class);
        ProviderListTask instance = (ProviderListTask) getCached(key);
        if (instance == null) {
            instance = new ProviderListTask(context.getApplicationContext());
            putCached(key, instance);
        }
        return instance;
    }

    @Override
    public final Object call() throws Exception {
        // The get() on Loader's future that follows rethrows a failed device sync as an
        // ExecutionException, so the areas are not updated after such a failure.
        super.call();
        ((Future) getFutures().get(0)).get();
        // The bounds are read after the device sync, so places changed by that sync are included.
        ServiceAreaManager.getInstance(context).updateAreas2(
                ProfileManager.getInstance(context).getBounds(), AlertConstants.longInterval);
        return null;
    }
}
