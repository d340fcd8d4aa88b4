/*
 * Loads the full alerts stored for one provider after the alert fetch task for that provider,
 * topic, language and geometry has completed; a null matcher passes null geometry. It first looks
 * up the provider's alert ids, then loads the alerts for those ids in one call.
 */
package app.fetch;

import app.log.Log2;

import android.content.Context;

import app.geo.GeometryMatcher;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.content.ContentDatabase;

import java.util.concurrent.Future;

/**
 * Load locally stored alerts from given provider.
 */
public final class ProviderAlertsTask extends Request<Alert[]> {

  public static final int FLAGS = 0;

  public final CharSequence providerName;
  public final Context context;

  public ProviderAlertsTask(
          Context context,
          String providerName,
          String topic,
          String language,
          GeometryMatcher matcher) {
    super(60000);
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
    Log2.root.debug("fetching alerts from the database");
    ContentDatabase db = ContentDatabase.getInstance(this.context);
    CharSequence providerName = this.providerName;
    Log2.root.debug("getAlerts( "+providerName+" )");
    Alert[] alerts = new Alert[0];
    CharSequence[] ids = db.getAlertIds(providerName,null);
    // An empty array is returned when the lookup yields null or no ids, so getAlerts is only
    // called with at least one id. For example, a provider with no stored alerts gives a
    // zero-length array, not null.
    return ids != null && ids.length > 0 ? db.getAlerts(ids) : alerts;
  }

}
