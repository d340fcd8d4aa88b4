/*
 * Stand-in for the Google Maps SDK renderer (the real one is loaded from the Play services app,
 * which can't run here). Nothing to initialise: reports the latest renderer at once and
 * returns 0 (success).
 */
package com.google.android.gms.maps;

import android.content.Context;

public final class MapsInitializer {
    public enum Renderer { LEGACY, LATEST }

    private MapsInitializer() {
    }

    public static synchronized int initialize(Context context) {
        return 0;
    }

    public static synchronized int initialize(Context context, Renderer preferredRenderer,
            OnMapsSdkInitializedCallback callback) {
        if (callback != null) {
            // The preferred renderer is ignored; the real one may report LEGACY.
            callback.onMapsSdkInitialized(Renderer.LATEST);
        }
        return 0;
    }
}
