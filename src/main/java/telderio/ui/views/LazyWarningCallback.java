/*
 * Completion handler for loading one alert. On success it moves to the main thread and adds the
 * alert's shapes to the map view; on failure it only logs the id.
 */
package telderio.ui.views;

import android.os.Handler;
import android.os.Looper;

import java.util.Arrays;

import app.log.Log2;
import app.task.CompletionHandler;
import de.fraunhofer.fokus.android.telderio.content.Alert;
import de.fraunhofer.fokus.android.telderio.ui.views.WarningMapView;

/**
 * Draws an alert that a WarningMapView in lazy mode (ids only) has loaded by id, if the id is still
 * among the adapter's ids when the alert arrives.
 */
public final class LazyWarningCallback implements CompletionHandler<Alert> {

    public final WarningMapView view;
    public final String alertId;

    public LazyWarningCallback(final WarningMapView view, final String alertId) {
        this.view = view;
        this.alertId = alertId;
    }

    @Override
    public final void onSuccess2(final Alert alert) {
        // Posting to the main looper puts the id check and the drawing on the UI thread, whichever
        // thread finished the load.
        new Handler(Looper.getMainLooper()).post(() -> {
            final String[] ids = view.adapter.warningIds;
            // The ids are read when drawing, not when loading starts. A null id list, or an id
            // that left the adapter during the load, means the alert is dropped.
            if (ids != null && Arrays.asList(ids).contains(alertId)) {
                view.addShapes(alertId, view.createOverlayOptions(alert));
            }
        });
    }

    @Override
    public final void onFailure2(final Alert alert, final Throwable exception) {
        Log2.root.errorWithException(exception, "could not load alert %s", alertId);
    }
}
