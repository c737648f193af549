// Stand-in for the Mapbox Android SDK 5.1: the stops of a style function (a plain map paints
// nothing).
package com.mapbox.mapboxsdk.style.functions.stops;

public final class Stops {

    private Stops() {
    }

    public static Stops exponential(Stop... stops) {
        return new Stops();
    }

    public Stops withBase(float base) {
        // The base is dropped here, while the SDK's stops keep it for interpolation.
        return this;
    }
}
