/*
 * Builds native ad requests for one ad source from dependencies fixed at construction. Each create
 * call returns a new PubNativeAdRequest with the context, background executor, scheduler and size.
 * Each request also gets a fresh AdEventReporter tagged with the source name, so that request's
 * events are reported under it.
 */
package com.dranenor.speedtest.nativead.pubnative;

import android.content.Context;

import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.nativead.AdEventReporter;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdRequest;
import com.dranenor.speedtest.nativead.util.Size;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.Logger;

import java.util.concurrent.ExecutorService;

public class PubNativeAdProvider {

    private static final String SOURCE_NAME = "PubNative";

    private final Context context;
    private final TaskExecutor scheduler;
    private final ExecutorService executor;
    private final Logger logger;
    private final AnalyticsTracker analytics;
    private final Size size;

    public PubNativeAdProvider(Context context,
                               TaskExecutor scheduler,
                               ExecutorService executor,
                               Logger logger,
                               AnalyticsTracker analytics,
                               Size size) {

        this.context = context;
        this.executor = executor;
        this.scheduler = scheduler;
        this.logger = logger;
        this.analytics = analytics;
        this.size = size;
    }

    public NativeAdRequest create() {
        return new PubNativeAdRequest(context,
                executor,
                scheduler,
                createTracker(),
                size);
    }

    /**
     * A new reporter per request; overridable so another listener can be supplied.
     */
    protected NativeAdListener createTracker() {
        return new AdEventReporter(logger, analytics, SOURCE_NAME);
    }
}
