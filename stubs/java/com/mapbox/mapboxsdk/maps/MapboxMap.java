// Stand-in for the Mapbox Android SDK 5.1 (a map renderer, not servable here): the map object. It
// holds the sources and layers added to it and the camera position set on it; it draws nothing, so
// no feature is ever rendered, markers are not kept, and as nothing pans or zooms it, camera
// listeners are not told.
package com.mapbox.mapboxsdk.maps;

import android.graphics.RectF;

import com.mapbox.mapboxsdk.annotations.MarkerOptions;
import com.mapbox.mapboxsdk.camera.CameraPosition;
import com.mapbox.mapboxsdk.camera.CameraUpdate;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.style.layers.Layer;
import com.mapbox.mapboxsdk.style.sources.Source;
import com.mapbox.services.commons.geojson.Feature;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class MapboxMap {

    private final MapView view;
    private final Map<String, Source> sources = new LinkedHashMap<>();
    private final List<Layer> layers = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition.Builder().target(new LatLng(0, 0)).zoom(0).build();

    MapboxMap(MapView view) {
        this.view = view;
    }

    public Source getSource(String id) {
        return sources.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T extends Source> T getSourceAs(String id) {
        return (T) sources.get(id);
    }

    public List<Source> getSources() {
        return new ArrayList<>(sources.values());
    }

    public void addSource(Source source) {
        // A source whose id is already held is silently replaced here, where the SDK throws
        // CannotAddSourceException.
        sources.put(source.getId(), source);
        view.render(true);
    }

    public void removeSource(Source source) {
        sources.remove(source.getId());
        view.render(true);
    }

    public List<Layer> getLayers() {
        return new ArrayList<>(layers);
    }

    /** Puts the layer right above the one named, or on top when there is none of that id. */
    public void addLayerAbove(Layer layer, String aboveId) {
        int index = layers.size();
        for (int i = 0; i < layers.size(); i++) {
            if (layers.get(i).getId().equals(aboveId)) {
                index = i + 1;
            }
        }
        layers.add(index, layer);
        view.render(false);
    }

    public void removeLayer(Layer layer) {
        layers.remove(layer);
        view.render(false);
    }

    public List<Feature> queryRenderedFeatures(RectF coordinates, String... layerIds) {
        return new ArrayList<>();
    }

    public float getWidth() {
        return view.getWidth();
    }

    public float getHeight() {
        return view.getHeight();
    }

    public CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    /** A position without a target keeps the current target. */
    public void setCameraPosition(CameraPosition position) {
        cameraPosition = new CameraPosition.Builder()
                .target(position.target != null ? position.target : cameraPosition.target)
                .zoom(position.zoom).build();
    }

    public void easeCamera(CameraUpdate update, int durationMs) {
        // The camera jumps at once and durationMs is ignored, where the SDK eases over that time.
        setCameraPosition(update.getCameraPosition(this));
    }

    public void addMarker(MarkerOptions markerOptions) {
    }

    public void addOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
    }

    public void removeOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
    }

    public void addOnCameraMoveListener(OnCameraMoveListener listener) {
    }

    public void removeOnCameraMoveListener(OnCameraMoveListener listener) {
    }

    public interface OnCameraMoveStartedListener {

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {

        void onCameraMove();
    }
}
