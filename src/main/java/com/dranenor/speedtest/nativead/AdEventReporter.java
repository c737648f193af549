/*
 * Turns each NativeAdListener event into a log line and, for a subset of events, an analytics
 * event tagged with the placement name. The log name comes from a per-event format with the
 * placement substituted in; events without a custom format fall back to their enum name.
 */
package com.dranenor.speedtest.nativead;

import android.text.TextUtils;

import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.AttributeMapFactory;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Event;
import com.dranenor.speedtestcommon.logger.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.NATIVE_AD_LOAD_DURATION;
import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute.NATIVE_AD_NETWORK;

/**
 * Listen for events in the ad lifecycle, send debug tracing and analytics.
 */
public class AdEventReporter implements NativeAdListener {

    private static final String TAG = AdEventReporter.class.getSimpleName();

    /**
     * Filled by the static block below, which runs after this initializer because static
     * initializers run in text order; only AdClicked and AdViewed get custom formats.
     */
    private static final Map<AdEvent, String> EVENT_FORMATS = Collections.synchronizedMap(
            new HashMap<AdEvent, String>());

    private final Logger logger;
    private final AnalyticsTracker analytics;
    private final String placement;

    public AdEventReporter(Logger logger, AnalyticsTracker analytics, String name) {
        placement = name;
        this.logger = logger;
        this.analytics = analytics;
    }

    @Override
    public void trackEvent(AdEvent event) {
        trackEvent(event, null);
    }

    @Override
    public void trackEvent(AdEvent event, String data) {
        // Example with placement Policy: AdClicked formats to NativeAd:Policy:Clicked, while
        // AdFetchBegin has no entry and becomes NativeAd:Policy:AdFetchBegin.
        String fmt = EVENT_FORMATS.get(event);
        if (fmt == null) {
            fmt = "%s:" + event.name();
        }

        // An empty string is treated like no data, so the log call and the load-duration attribute
        // get null rather than an empty value.
        if (TextUtils.isEmpty(data)) {
            data = null;
        }

        String eventName = "NativeAd:" + String.format(Locale.US, fmt, placement);
        logger.info(eventName, data);
        // Every analytics event below except AdNotAvailableInTime carries the placement as its
        // network attribute.
        Map<Attribute, String> attrs = AttributeMapFactory.buildAttributeMap(NATIVE_AD_NETWORK,
                placement);

        switch (event) {
            case AdShown:
                analytics.trackEvent(Event.SHOW_NATIVE_AD, attrs);
                break;
            case AdFetchBegin:
                analytics.trackEvent(Event.FETCH_NATIVE_AD_BEGIN, attrs);
                break;
            case AdFetchOk:
                // For fetch results the data string is the load duration, and may be null when the
                // caller passed none.
                attrs.put(NATIVE_AD_LOAD_DURATION, data);
                analytics.trackEvent(Event.FETCH_NATIVE_AD_OK, attrs);
                break;
            case AdFetchFail:
                attrs.put(NATIVE_AD_LOAD_DURATION, data);
                analytics.trackEvent(Event.FETCH_NATIVE_AD_FAILURE, attrs);
                break;
            case AdClicked:
                analytics.trackEvent(Event.TAP_NATIVE_AD, attrs);
                break;
            case AdDismissed:
                analytics.trackEvent(Event.DISMISS_NATIVE_AD, attrs);
                break;
            case AdNotAvailableInTime:
                // Sent by name with no attributes, unlike the enum-typed events above.
                analytics.trackEvent("adNotAvailableInTime");
                break;
            // The remaining events, AdViewed and the service-specific ones among them, are only
            // logged.
            default:
                break;
        }
    }

    static {
        /*
         * Choose sensible names for the most common events. Others will be the enum name.
         */
        EVENT_FORMATS.put(AdEvent.AdClicked, "%s:Clicked");
        EVENT_FORMATS.put(AdEvent.AdViewed, "%s:Viewed");
    }

}
