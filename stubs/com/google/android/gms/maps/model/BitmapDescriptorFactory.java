/*
 * Stand-in for the Google Maps SDK renderer (the real one is loaded from the Play services app,
 * which can't run here). Wraps marker images.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    /**
     * Works before maps initialise, unlike the real factory, which throws then.
     */
    public static BitmapDescriptor defaultMarker() {
        return new BitmapDescriptor(null, 0);
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image, 0);
    }

    public static BitmapDescriptor fromResource(int resourceId) {
        return new BitmapDescriptor(null, resourceId);
    }
}
