// Stand-in for the Fabric SDK: setting up kits, which have nowhere to report to here.
package io.fabric.sdk.android;

import android.content.Context;

public final class Fabric {

    private Fabric() {
    }

    /**
     * Kits are not set up here, unlike the SDK, where with initializes each one.
     */
    public static void with(Context context, Kit... kits) {
    }
}
