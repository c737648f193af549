// Stand-in for the Mapbox Android SDK 5.1: a marker to add (a plain map draws none).
package com.mapbox.mapboxsdk.annotations;

import com.mapbox.mapboxsdk.geometry.LatLng;

public final class MarkerOptions {

    public MarkerOptions position(LatLng position) {
        return this;
    }

    public MarkerOptions icon(Icon icon) {
        return this;
    }
}
