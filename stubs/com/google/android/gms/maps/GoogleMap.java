/*
 * Stand-in for the Google Maps SDK renderer (the real one is loaded from the Play services app,
 * which can't run here). Holds the camera (target and zoom) and the markers, polygons and
 * circles the app adds. The visible region is derived from target and zoom (360 / 2^zoom degrees
 * wide, half as high). A camera move applies at once and then posts the camera-idle listener on the
 * main looper. The perform* methods fire the listeners the app has set, as a touch would.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.VisibleRegion;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface OnMapLongClickListener {
        void onMapLongClick(LatLng point);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    private static final float MIN_ZOOM = 2.0f;
    private static final float MAX_ZOOM = 21.0f;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    final List<Marker> markers = new ArrayList<>();
    final List<Polygon> polygons = new ArrayList<>();
    final List<Circle> circles = new ArrayList<>();
    private LatLng target = new LatLng(0.0, 0.0);
    private float zoom = MIN_ZOOM;
    private boolean myLocationEnabled;
    private OnCameraIdleListener onCameraIdleListener;
    private OnMapClickListener onMapClickListener;
    private OnMapLongClickListener onMapLongClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnInfoWindowClickListener onInfoWindowClickListener;

    public GoogleMap() {
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options, markers);
        markers.add(marker);
        return marker;
    }

    public final Polygon addPolygon(PolygonOptions options) {
        Polygon polygon = new Polygon(options, polygons);
        polygons.add(polygon);
        return polygon;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options, circles);
        circles.add(circle);
        return circle;
    }

    public final void clear() {
        markers.clear();
        polygons.clear();
        circles.clear();
    }

    public final List<Marker> getMarkers() {
        return new ArrayList<>(markers);
    }

    public final List<Polygon> getPolygons() {
        return new ArrayList<>(polygons);
    }

    public final List<Circle> getCircles() {
        return new ArrayList<>(circles);
    }

    public final CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom, 0.0f, 0.0f);
    }

    public final Projection getProjection() {
        // The region here ignores the view's pixel size and the Mercator stretch, unlike the real
        // map; at zoom 3 it spans 360/8 = 45° of longitude and 22.5° of latitude around the
        // target.
        double width = 360.0 / Math.pow(2.0, zoom);
        double halfWidth = Math.min(width / 2.0, 180.0);
        double halfHeight = Math.min(width / 4.0, 90.0);
        LatLng southwest = new LatLng(target.latitude - halfHeight, target.longitude - halfWidth);
        LatLng northeast = new LatLng(target.latitude + halfHeight, target.longitude + halfWidth);
        LatLngBounds bounds = new LatLngBounds(southwest, northeast);
        return new Projection(new VisibleRegion(
                new LatLng(southwest.latitude, southwest.longitude),
                new LatLng(southwest.latitude, northeast.longitude),
                new LatLng(northeast.latitude, southwest.longitude),
                new LatLng(northeast.latitude, northeast.longitude),
                bounds));
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final void moveCamera(CameraUpdate update) {
        apply(update);
    }

    /**
     * No animation runs here: the camera jumps at once, as moveCamera does, and idle is posted
     * straight after.
     */
    public final void animateCamera(CameraUpdate update) {
        apply(update);
    }

    private void apply(CameraUpdate update) {
        // The padding is ignored here; for a box 10° wide and 4° high, min(log2 36, log2 45) ≈
        // 5.17 floors to zoom 5, whose 11.25° by 5.625° region holds it.
        if (update.bounds != null) {
            LatLngBounds b = update.bounds;
            double lngSpan = b.northeast.longitude - b.southwest.longitude;
            if (lngSpan < 0) {
                lngSpan += 360.0;
            }
            double latSpan = b.northeast.latitude - b.southwest.latitude;
            target = new LatLng((b.southwest.latitude + b.northeast.latitude) / 2.0,
                    b.southwest.longitude + lngSpan / 2.0);
            // the largest zoom whose region (360 / 2^zoom wide, half as high) holds the bounds
            double fit = Math.min(log2(360.0 / Math.max(lngSpan, 1e-9)),
                    log2(180.0 / Math.max(latSpan, 1e-9)));
            zoom = clamp((float) Math.floor(fit));
        } else {
            if (update.target != null) {
                target = update.target;
            }
            if (!Float.isNaN(update.zoom)) {
                zoom = clamp(update.zoom);
            }
        }
        handler.post(this::performCameraIdle);
    }

    /** Camera moves apply at once here, so there is no animation to stop. */
    public final void stopAnimation() {
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }

    private static float clamp(float value) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, value));
    }

    public final void setMyLocationEnabled(boolean enabled) {
        // Only stores the flag; the real map throws SecurityException without a location
        // permission.
        myLocationEnabled = enabled;
    }

    public final boolean isMyLocationEnabled() {
        return myLocationEnabled;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMapLongClickListener(OnMapLongClickListener listener) {
        onMapLongClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        onInfoWindowClickListener = listener;
    }

    public final void performCameraIdle() {
        if (onCameraIdleListener != null) {
            onCameraIdleListener.onCameraIdle();
        }
    }

    public final void performMapClick(LatLng point) {
        if (onMapClickListener != null) {
            onMapClickListener.onMapClick(point);
        }
    }

    public final void performMapLongClick(LatLng point) {
        if (onMapLongClickListener != null) {
            onMapLongClickListener.onMapLongClick(point);
        }
    }

    /** Returns the listener's answer; false (or no listener) shows the marker's info window. */
    public final boolean performMarkerClick(Marker marker) {
        boolean consumed = onMarkerClickListener != null && onMarkerClickListener.onMarkerClick(marker);
        // The real map also moves the camera to the marker here; this one does not.
        if (!consumed) {
            marker.showInfoWindow();
        }
        return consumed;
    }

    public final void performInfoWindowClick(Marker marker) {
        if (onInfoWindowClickListener != null) {
            onInfoWindowClickListener.onInfoWindowClick(marker);
        }
    }
}
