// Stand-in for the Mapbox Android SDK 5.1: the layer paint properties the app sets (a plain map
// paints nothing).
package com.mapbox.mapboxsdk.style.layers;

import com.mapbox.mapboxsdk.style.functions.Function;

/**
 * Each factory ignores its argument and returns an empty PropertyValue, unlike Mapbox, which keeps
 * the property's name and value.
 */
public final class PropertyFactory {

    private PropertyFactory() {
    }

    public static PropertyValue visibility(String value) {
        return new PropertyValue();
    }

    public static PropertyValue circleBlur(Float value) {
        return new PropertyValue();
    }

    public static PropertyValue circleBlur(Function function) {
        return new PropertyValue();
    }

    public static PropertyValue circleColor(int color) {
        return new PropertyValue();
    }

    public static PropertyValue circleColor(Function function) {
        return new PropertyValue();
    }

    public static PropertyValue circleOpacity(Function function) {
        return new PropertyValue();
    }

    public static PropertyValue circleRadius(Float value) {
        return new PropertyValue();
    }

    public static PropertyValue circleRadius(Function function) {
        return new PropertyValue();
    }
}
