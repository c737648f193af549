// Stand-in for the Mapbox Android SDK 5.1: style functions of the zoom or of a feature property
// (a plain map paints nothing).
package com.mapbox.mapboxsdk.style.functions;

import com.mapbox.mapboxsdk.style.functions.stops.Stops;

public final class Function {

    private Function() {
    }

    public static Function zoom(Stops stops) {
        return new Function();
    }

    public static Function property(String property, Stops stops) {
        return new Function();
    }
}
