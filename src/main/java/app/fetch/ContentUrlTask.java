/*
 * Resolves a provider's content url. It waits for the provider list task, ignores that task's
 * value, then reads the provider's service area from the local store and returns its content url.
 * Instances are cached per provider name, so all callers for one provider share one task.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;

import de.fraunhofer.fokus.android.telderio.sarea.ServiceAreaStore;

import java.util.concurrent.Future;

/**
 * Loads a content url.
 */
public final class ContentUrlTask
        extends Request {

  public final CharSequence providerName;
  public final Context context;

  public static synchronized ContentUrlTask getInstance(Context context, String providerName) {
    Log2.root.debug("getInstance("+providerName+")");
    String key = createKey(ContentUrlTask.class,providerName);
    ContentUrlTask instance = (ContentUrlTask) getCached(key);
    if (instance == null) {
      instance = new ContentUrlTask(context,providerName);
      putCached(key,instance);
    }
    // This check only logs diagnostics; the same cached instance is returned either way.
    if (instance.dependencies > 0 && instance.getFutures() != null) {
      Log2.root.debug(
              "having "+instance.dependencies+" dependencies and "+
                      instance.getFutures().size()+" futures; "+instance
      );
    }
    return instance;
  }


  public ContentUrlTask(Context context, String providerName) {
    super(30000);
    Log2.root.debug("constructor("+providerName+")");
    this.context = context;
    this.providerName = providerName;
    addTask(ProviderListTask.getInstance(this.context));
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    Log2.root.debug("call");
    // get future
    Future contentLoad = (Future) this.getFutures().get(0);
    // block until load is complete
    contentLoad.get();
    // get the content url from the service area
    CharSequence providerName = this.providerName;
    Log2.root.debug("loading content url for provider "+providerName);
    // The area is looked up by the provider name as a plain String. The url it returns becomes
    // this task's result, which TopicDescriptionTask reads as a CharSequence.
    ServiceAreaStore store = ServiceAreaStore.getInstance(this.context);
    return store.readArea(providerName.toString()).getContentUrl();
  }

}
