/*
 * Waits for the alert fetch task for the given provider, topic, language and geometry, then
 * returns the ids of alerts stored for that provider. A null matcher requests that fetch task with
 * null geometry. The id lookup itself gets only the provider name and null; topic and geometry
 * just select which fetch task is awaited.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;

import app.geo.GeometryMatcher;
import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;

import java.util.concurrent.Future;

import androidx.fragment.app.FragmentActivity;

/**
 * Load ids of locally stored alerts from given provider.
 */
public final class ProviderAlertIdsTask extends Request<CharSequence[]> {

  public static final int FLAGS = 0;

  public final CharSequence providerName;
  public final Context context;

  public ProviderAlertIdsTask(
          FragmentActivity context,
          String providerName,
          String topic,
          String language,
          GeometryMatcher matcher) {
    this.providerName = providerName;
    this.context = context;
    // synchronize on database update
    addTask(AlertFetchTask.getInstance(
            this.context,
            providerName,
            topic,
            language,
            (matcher != null) ? matcher.getGeometry() : null));
  }

  @Override
  public final Object call() throws Exception {
    super.call();
    // get future
    Future sync = (Future) this.getFutures().get(0);
    // block until update is finished
    sync.get();
    Log2.root.debug("fetching alert ids from the database");
    ContentDatabase db = ContentDatabase.getInstance(this.context);
    return db.getAlertIds(this.providerName,null);
  }

}
