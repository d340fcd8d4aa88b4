package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.ui.WarningMapActivity;

import app.map.MapCallback;
import app.map.MapController;

public final class WarningMapCallback implements MapCallback {
    public final WarningMapActivity activity;

    public WarningMapCallback(WarningMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapReady(MapController mapController) {
        this.activity.mapController = mapController;
        this.activity.setUpMap();
    }
}
