/*
 * Stand-in for the Google Maps SDK renderer (the real one is loaded from the Play services app,
 * which can't run here). A plain placeholder view: the lifecycle calls only record the
 * state, and getMapAsync hands over this view's one GoogleMap on the main looper.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {
    /** The last lifecycle call: "created", "started", "resumed", "paused", "stopped", "destroyed". */
    private String state = "new";
    private GoogleMap map;

    public MapView(Context context) {
        this(context, null);
    }

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.rgb(0xDD, 0xE6, 0xD5));
    }

    public void onCreate(Bundle savedInstanceState) { state = "created"; }
    public void onStart() { state = "started"; }
    public void onResume() { state = "resumed"; }
    public void onPause() { state = "paused"; }
    public void onStop() { state = "stopped"; }
    public void onDestroy() { state = "destroyed"; }
    public void onLowMemory() { }
    /**
     * Saves nothing, so the camera is not restored after recreation, unlike the real view.
     */
    public void onSaveInstanceState(Bundle outState) { }

    public String getLifecycleState() {
        return state;
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        if (map == null) {
            map = new GoogleMap();
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }
}
