// Stand-in for the Mapbox Android SDK 5.1 (a map renderer, not servable here): SDK set-up, which
// has nothing to set up.
package com.mapbox.mapboxsdk;

import android.content.Context;

public final class Mapbox {

    private Mapbox() {
    }

    /**
     * Returns nothing here, unlike the SDK, which returns the Mapbox instance.
     */
    public static void getInstance(Context context, String accessToken) {
    }
}
