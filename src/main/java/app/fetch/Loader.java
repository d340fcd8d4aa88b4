/*
 * A cached root request with no dependencies. It syncs the device profile through ProfileManager
 * and returns null. ProviderListTask adds it as a dependency, so everything after that waits for
 * this sync.
 */
package app.fetch;

import android.content.Context;

import profile.ProfileManager;

/**
 * Syncs the device profile with the backend; other operations wait for it.
 */
public final class Loader extends Request {

    public final Context context;

    public Loader(Context context) {
        this.context = context;
    }

    public static synchronized Loader getInstance(Context context) {
        final String key = createKey(Loader.class);
        Loader instance = (Loader) getCached(key);
        if (instance == null) {
            instance = new Loader(context.getApplicationContext());
            putCached(key, instance);
        }
        return instance;
    }

    @Override
    public final Object call() throws Exception {
        super.call();
        // A blocking call on the operation's thread. If it throws, every request that calls get()
        // on this request's future receives the failure.
        ProfileManager.getInstance(context).syncDevice(null);
        return null;
    }
}
