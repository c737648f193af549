/*
 * Initializes the InMobi SDK while the factory is constructed, then hands out native ad requests
 * whose kind depends on whether that worked. After a successful start each request is an
 * InMobiNativeRequest; after a failure each is an InMobiNotInitializedRequest. Either way callers
 * get a request object back rather than an exception.
 */
package com.dranenor.speedtest.nativead.inmobi;

import android.content.Context;
import android.util.Log;

import com.inmobi.commons.InMobi;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdListener.AdEvent;
import com.dranenor.speedtest.nativead.NativeAdRequest;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;

import java.util.concurrent.ExecutorService;

public class InMobiAdFactory {

    private final static String TAG = InMobiAdFactory.class.getSimpleName();

    private final TaskExecutor scheduler;
    private final ExecutorService executor;

    /**
     * Fixed at construction, so the request type chosen by createAdRequest never changes for the
     * factory's lifetime.
     */
    private final boolean initialized;
    private final AnalyticsTracker analytics;

    public InMobiAdFactory(Context context, TaskExecutor scheduler, ExecutorService executor,
        AnalyticsTracker analytics) {
        this.scheduler = scheduler;
        this.executor = executor;
        this.analytics = analytics;
        initialized = initializeSdk(context);
    }

    public NativeAdRequest createAdRequest() {
        // Each call builds its own ad source, so each request reports through a separate reporter.
        return initialized ?
                new InMobiNativeRequest(scheduler, executor, createAdSource(analytics)) :
                new InMobiNotInitializedRequest(scheduler, createAdSource(analytics));
    }

    private boolean initializeSdk(Context appContext) {
        try {
            initInMobi(appContext);
        } catch (Exception|VerifyError e) {
            String details = e.getClass().getName() + ": " + e.getMessage();
            Log.w(TAG, "Failed to initialize InMobi: " + details);
            // The factory keeps no reporter of its own, so a fresh ad source is built just to
            // track this error.
            createAdSource(analytics).trackEvent(AdEvent.InMobiInitializationError, details);
            return false;
        }
        return true;
    }

    protected void initInMobi(Context appContext) {
        InMobi.initialize(appContext, "YOUR_INMOBI_APP_ID");
    }

    @Unguarded
    protected NativeAdListener createAdSource(AnalyticsTracker analytics) {
        return new InMobiAdSource(DevMetrics.getLogger(), analytics);
    }

}
