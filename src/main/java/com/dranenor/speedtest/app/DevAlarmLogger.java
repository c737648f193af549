/*
 * Sends DevMetrics output to logcat and onward: exceptions are logged and passed to Crashlytics,
 * while error and info messages become DEV_LOG analytics events of type "watch" or "info".
 */
package com.dranenor.speedtest.app;

import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;

import java.util.HashMap;

public class DevAlarmLogger implements DevMetrics.DevMetricsSink {

    private final AnalyticsTracker analyticsSink;

    public DevAlarmLogger(AnalyticsTracker analyticsSink) {
        this.analyticsSink = analyticsSink;
    }

    @Override
    public void error(Throwable t) {
        Log.e("DevAlarm", "Non-fatal logged", t);
        reportToCrashlytics(t);
    }

    @Override
    public void error(String source, String event, String info) {
        logToAnalytics("watch", source, event, info);
    }

    @Override
    public void info(String source, String event, String info) {
        logToAnalytics("info", source, event, info);
    }

    private void logToAnalytics(String type, String source, String event, String info) {
        final String path = DevMetrics.joinPath(source, event, info);
        // Watch entries are logged at info level under DevWatch, and all others at verbose level
        // under DevInfo.
        if ("watch".equals(type)) {
            Log.i("DevWatch", path);
        } else {
            Log.v("DevInfo", path);
        }
        // The joined path is used only for logcat; analytics receives the parts separately, with
        // source as DEV_MESSAGE, event as DEV_INFO and info as DEV_EXTRA_INFO.
        HashMap<AnalyticsTracker.Attribute, String> attributes = new HashMap<>();
        attributes.put(AnalyticsTracker.Attribute.DEV_LOG_TYPE, type);
        attributes.put(AnalyticsTracker.Attribute.DEV_MESSAGE, source);
        attributes.put(AnalyticsTracker.Attribute.DEV_INFO, event);
        attributes.put(AnalyticsTracker.Attribute.DEV_EXTRA_INFO, info);
        analyticsSink.trackEvent(AnalyticsTracker.Event.DEV_LOG, attributes);
    }

    /**
     * The Crashlytics call sits in its own protected method, so a subclass can override it.
     */
    @Unguarded
    protected void reportToCrashlytics(Throwable t) {
        Crashlytics.logException(t);
    }
}
