// Stand-in for the Mapbox Android SDK 5.1: a marker icon (a plain map draws none).
package com.mapbox.mapboxsdk.annotations;

public final class Icon {

    Icon() {
    }
}
