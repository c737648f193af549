/*
 * Writes two session attributes each time reportDeviceInfo runs. Only events tracked after that
 * call carry them, and a second call overwrites both values.
 */
package com.dranenor.speedtestcommon.analytics;

import android.content.Context;

import com.dranenor.android.PackageUtils;
import com.dranenor.speedtestengine.NetworkLocationManager;

/**
 * Sets the device id and the app's first install time as session attributes, so every event
 * carries them.
 */
public class InstallInfoReporter {
    private final Context context;
    private final NetworkLocationManager locationManager;
    private final AnalyticsTracker analytics;

    public InstallInfoReporter(Context context, NetworkLocationManager locationManager, AnalyticsTracker analytics) {
        this.context = context;
        this.locationManager = locationManager;
        this.analytics = analytics;
    }

    public void reportDeviceInfo() {
        analytics.setAttribute(AnalyticsTracker.Attribute.DEVICE_ID, locationManager.getDeviceId2());
        // The install time is whatever PackageUtils returns for this package, turned into text
        // with String.valueOf.
        analytics.setAttribute(AnalyticsTracker.Attribute.INSTALL_TIME,
                String.valueOf(PackageUtils.getFirstInstallTime(context, context.getPackageName())));
    }
}
