/*
 * Once the map is ready, stores its GoogleMap on the warning map activity and only then calls
 * setUpMap, so setup can rely on mapController being set.
 */
package app.ui.detail;

import de.fraunhofer.fokus.android.telderio.ui.WarningMapActivity;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;

public final class WarningMapCallback implements OnMapReadyCallback {
    public final WarningMapActivity activity;

    public WarningMapCallback(WarningMapActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onMapReady(GoogleMap mapController) {
        this.activity.mapController = mapController;
        this.activity.setUpMap();
    }
}
