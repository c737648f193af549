// Stand-in for the Mapbox Android SDK 5.1: a style layer, known by its id. A plain map draws none,
// so its paint properties are not kept.
package com.mapbox.mapboxsdk.style.layers;

public abstract class Layer {

    private final String id;

    protected Layer(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public void setProperties(PropertyValue... properties) {
    }
}
