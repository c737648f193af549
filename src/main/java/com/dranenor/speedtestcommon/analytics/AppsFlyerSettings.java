package com.dranenor.speedtestcommon.analytics;

import android.content.Context;

/**
 * Holds the context the AppsFlyer service is called with. Reads no settings store: it is built
 * before NetworkLocationManager.init opens them.
 */
public class AppsFlyerSettings {
    /**
     * Package-private, so only classes in this package read it.
     */
    final Context context;

    public AppsFlyerSettings(Context context) {
        this.context = context;
    }
}
