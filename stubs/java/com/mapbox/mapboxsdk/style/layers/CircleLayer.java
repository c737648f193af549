// Stand-in for the Mapbox Android SDK 5.1: a circle layer over a source (a plain map draws none).
package com.mapbox.mapboxsdk.style.layers;

public class CircleLayer extends Layer {

    public CircleLayer(String layerId, String sourceId) {
        // The source id is dropped here, while the SDK's layer keeps it to draw from.
        super(layerId);
    }

    public void setSourceLayer(String sourceLayer) {
    }

    public void setFilter(Filter.Statement filter) {
    }
}
