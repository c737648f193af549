// Stand-in for the Mapbox Android SDK 5.1: told when the map object is ready.
package com.mapbox.mapboxsdk.maps;

public interface OnMapReadyCallback {

    void onMapReady(MapboxMap mapboxMap);
}
