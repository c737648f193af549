// Stand-in for the Mapbox Android SDK 5.1: camera changes. Fitting bounds centres the camera on
// them at the current zoom (a plain map has no tiles to fit the zoom to).
package com.mapbox.mapboxsdk.camera;

import com.mapbox.mapboxsdk.geometry.LatLngBounds;
import com.mapbox.mapboxsdk.maps.MapboxMap;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, int padding) {
        return new CameraUpdate() {
            @Override
            public CameraPosition getCameraPosition(MapboxMap map) {
                return new CameraPosition.Builder().target(bounds.getCenter())
                        .zoom(map.getCameraPosition().zoom).build();
            }
        };
    }
}
