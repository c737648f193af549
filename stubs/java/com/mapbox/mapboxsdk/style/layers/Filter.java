// Stand-in for the Mapbox Android SDK 5.1: layer filters (a plain map draws nothing to filter).
package com.mapbox.mapboxsdk.style.layers;

public final class Filter {

    private Filter() {
    }

    public static Statement eq(String key, Object value) {
        return new Statement();
    }

    public static final class Statement {

        private Statement() {
        }
    }
}
