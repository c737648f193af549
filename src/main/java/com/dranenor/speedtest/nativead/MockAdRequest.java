/*
 * Simulates an ad fetch. start posts this object to the executor with a two-second delay, and run
 * then either delivers a new SingleUseNativeAd or reports failure, depending on a flag set before
 * starting. The delay means the result arrives after start returns, which the base class requires.
 */
package com.dranenor.speedtest.nativead;

import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;

/**
 * Mock native ad request.
 */
public class MockAdRequest
        extends AbstractNativeAdRequest
        implements Runnable {

    private final TaskExecutor handler;
    /**
     * Defaults to success and may be changed only while the request is Idle.
     */
    private boolean succeeds = true;
    private static final String TAG = "Mock";
    private static final int DELAY_MS = 2 * 1000;

    public MockAdRequest(TaskExecutor handler, NativeAdListener logger) {
        super(logger);
        this.handler = handler;
    }

    public MockAdRequest(TaskExecutor handler, AnalyticsTracker tracker) {
        this(handler, new AdEventReporter(DevMetrics.getLogger(), tracker, TAG));
    }

    public void setShouldSucceed(boolean yes) {
        if ( this.getState() != RequestState.Idle ) {
            throw new IllegalStateException("Request not idle");
        }
        this.succeeds = yes;
    }

    @Override
    public void run() {
        // Throws if the posted task runs when the request is not Active.
        if ( this.getState() != RequestState.Active ) {
            throw new IllegalStateException("Request not active");
        }
        if ( succeeds ) {
            SingleUseNativeAd ad = createAd();
            onAdLoaded3(ad);
        }
        else {
            onAdFailed();
        }
    }

    @Override
    protected void startFetch() {
        handler.postDelayed(this, DELAY_MS);
    }

    private SingleUseNativeAd createAd() {
        return new SingleUseNativeAd(getLogger());
    }
}
