/*
 * Adapter observer that answers both a change and an invalidation by calling updateWarnings on the
 * map view it was built with, so both cases redraw the same way.
 */
package telderio.ui.views;

import android.database.DataSetObserver;

import de.fraunhofer.fokus.android.telderio.ui.views.WarningMapView;

/**
 * Redraws the alerts of a WarningMapView whenever its adapter's contents change.
 */
public final class WarningDataObserver extends DataSetObserver {

    public final WarningMapView view;

    public WarningDataObserver(final WarningMapView view) {
        this.view = view;
    }

    @Override
    public final void onChanged() {
        view.updateWarnings();
    }

    @Override
    public final void onInvalidated() {
        view.updateWarnings();
    }
}
