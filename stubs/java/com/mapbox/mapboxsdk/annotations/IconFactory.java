// Stand-in for the Mapbox Android SDK 5.1: makes marker icons (a plain map draws none).
package com.mapbox.mapboxsdk.annotations;

import android.content.Context;

public final class IconFactory {

    private static final IconFactory INSTANCE = new IconFactory();

    private IconFactory() {
    }

    public static IconFactory getInstance(Context context) {
        return INSTANCE;
    }

    public Icon fromResource(int resourceId) {
        return new Icon();
    }
}
