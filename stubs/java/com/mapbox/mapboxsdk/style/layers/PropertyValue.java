// Stand-in for the Mapbox Android SDK 5.1: a layer paint property (a plain map paints nothing).
package com.mapbox.mapboxsdk.style.layers;

public final class PropertyValue {

    PropertyValue() {
    }
}
