package com.dranenor.speedtestcommon.analytics;

import android.app.Application;

import com.appsflyer.AppsFlyerLib;
import com.dranenor.framework.Listener;
import com.dranenor.speedtestengine.config.ConfigProvider;

/**
 * Creates the app's tracker and turns the AppsFlyer service behind it on or off as the config's
 * AnalyticsFlag says (off when the config has none).
 */
public class AnalyticsTrackerFactory {
    private final Application application;
    private final AppsFlyerSettings settings;

    public AnalyticsTrackerFactory(Application application, AppsFlyerSettings settings) {
        this.application = application;
        this.settings = settings;
    }

    public AnalyticsTracker createTracker() {
        // Each call builds a tracker with its own session attributes and event list.
        return new AnalyticsTracker(settings);
    }

    public void registerForConfig(ConfigProvider config) {
        // Runs on every speed-listener event, so a later config can turn tracking back on or off.
        config.addSpeedListener(new Listener<ConfigProvider>() {
            @Override
            public void onEvent(ConfigProvider provider) {
                AnalyticsFlag flag = provider.getAnalytics();
                // A missing flag and a disabled one both stop tracking.
                AppsFlyerLib.getInstance().stopTracking(flag == null || !flag.isEnabled(), application);
            }
        });
    }
}
