// Stand-in for the Mapbox Android SDK 5.1: one stop of a style function (a plain map paints
// nothing).
package com.mapbox.mapboxsdk.style.functions.stops;

import com.mapbox.mapboxsdk.style.layers.PropertyValue;

public final class Stop {

    private Stop() {
    }

    public static Stop stop(float in, PropertyValue output) {
        return new Stop();
    }
}
