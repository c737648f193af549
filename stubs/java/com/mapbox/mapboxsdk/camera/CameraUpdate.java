// Stand-in for the Mapbox Android SDK 5.1: a camera change, worked out against the map.
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.maps.MapboxMap;

public interface CameraUpdate {

    CameraPosition getCameraPosition(MapboxMap map);
}
