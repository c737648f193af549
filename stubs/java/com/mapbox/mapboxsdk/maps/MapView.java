// Stand-in for the Mapbox Android SDK 5.1 (a map renderer, not servable here): a plain view that
// draws no map. It hands its map object on the main looper and, as the real view does after each
// frame it renders, tells its listeners "source changed" (15) when the map's sources changed and
// "frame fully rendered" (10) once the map is ready and after each change of its sources or layers.
package com.mapbox.mapboxsdk.maps;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {

    /**
     * These change codes are private here, while the SDK's MapView offers them as public
     * constants.
     */
    private static final int SOURCE_DID_CHANGE = 15;
    private static final int DID_FINISH_RENDERING_FRAME_FULLY_RENDERED = 10;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<OnMapChangedListener> listeners = new ArrayList<>();
    private final MapboxMap map = new MapboxMap(this);

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void onCreate(Bundle savedInstanceState) {
    }

    public void onStart() {
    }

    public void onResume() {
    }

    public void onPause() {
    }

    public void onStop() {
    }

    public void onLowMemory() {
    }

    public void onDestroy() {
        listeners.clear();
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    /** The style is not fetched: the map holds only what the app adds. */
    public void setStyleUrl(String url) {
    }

    public void getMapAsync(final OnMapReadyCallback callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                callback.onMapReady(map);
                render(false);
            }
        });
    }

    public void addOnMapChangedListener(OnMapChangedListener listener) {
        listeners.add(listener);
    }

    public void removeOnMapChangedListener(OnMapChangedListener listener) {
        listeners.remove(listener);
    }

    void render(final boolean sourceChanged) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (OnMapChangedListener listener : new ArrayList<>(listeners)) {
                    if (sourceChanged) {
                        listener.onMapChanged(SOURCE_DID_CHANGE);
                    }
                    listener.onMapChanged(DID_FINISH_RENDERING_FRAME_FULLY_RENDERED);
                }
            }
        });
    }

    public interface OnMapChangedListener {

        void onMapChanged(int change);
    }
}
