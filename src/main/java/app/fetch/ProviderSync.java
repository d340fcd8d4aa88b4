/*
 * Waits for the shared loader task, then removes the stored subscription for one provider through
 * the profile manager and returns null. Instances are cached per provider name, so callers for the
 * same provider share one task, and the removal always follows the loader's completion.
 */
package app.fetch;

import android.content.Context;

import java.util.concurrent.Future;

import profile.ProfileManager;

/**
 * Removes the subscription for given provider once loading has finished.
 */
public final class ProviderSync extends Request {

  public final CharSequence providerName;
  public final Context context;

  public static synchronized ProviderSync getInstance(Context context, String providerName) {
    String key = createKey(ProviderSync.class, providerName);
    ProviderSync instance = (ProviderSync) getCached(key);
    if (instance == null) {
      instance = new ProviderSync(context, providerName);
      putCached(key, instance);
    }
    return instance;
  }

  public ProviderSync(Context context, String providerName) {
    this.providerName = providerName;
    this.context = context;
    addTask(Loader.getInstance(context));
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    // get future
    Future future = (Future) this.getFutures().get(0);
    // block until update is finished
    future.get();
    ProfileManager profileMgr = ProfileManager.getInstance(this.context);
    // This runs only after future.get returns normally. If the loader failed, get throws and the
    // subscription is left in place.
    profileMgr.removeSubscription(this.providerName.toString());
    return null;
  }

}
