/*
 * Holds the lifecycle shared by ad requests: Idle becomes Active on start, then Done_Ok or
 * Done_Error when a subclass reports its result. start records the clock, logs the fetch start and
 * calls the subclass's startFetch. The subclass later calls onAdLoaded3 or onAdFailed. Each stores
 * the outcome, logs the elapsed milliseconds and notifies the completion listener. getAd works
 * only after completion.
 */
package com.dranenor.speedtest.nativead;

import com.dranenor.framework.Listener;
import com.dranenor.speedtest.utils.RealtimeClock;

/**
 * Base class for native ad requests. Implements timer for reporting fetch time.
 */
public abstract class AbstractNativeAdRequest implements NativeAdRequest {

    private Listener<NativeAdRequest> completionListener;
    private NativeAdRequest.RequestState state = NativeAdRequest.RequestState.Idle;
    /**
     * Set only after startFetch returns. A subclass that reports its result from inside startFetch
     * therefore hits the IllegalStateException in the callbacks, so results must arrive later, for
     * example from a posted task.
     */
    private boolean started = false;
    private NativeAd2 ad;
    private long requestStartMillis;

    private final NativeAdListener logger;

    protected AbstractNativeAdRequest(NativeAdListener logger) {
        this.logger = logger;
    }

    @Override
    public void setCompletionListener(Listener<NativeAdRequest> listener) {
        this.completionListener = listener;
    }

    @Override
    public RequestState getState() {
        return state;
    }

    @Override
    public void start() {
        // A request runs only once; calling start again, even after it has completed, throws.
        if (state != RequestState.Idle) {
            throw new IllegalStateException("Request not idle");
        }
        state = RequestState.Active;
        // Base for the logged fetch duration; for example, a start reading of 1000 and a
        // completion reading of 3500 are logged as "2500".
        requestStartMillis = RealtimeClock.getInstance().getElapsedRealtime();
        logger.trackEvent(NativeAdListener.AdEvent.AdFetchBegin);
        startFetch();
        started = true;
    }

    @Override
    public NativeAd2 getAd() {
        // On Done_Error this returns the stored ad field, which is null if onAdLoaded3 never ran.
        if (state != RequestState.Done_Ok && state != RequestState.Done_Error) {
            throw new IllegalStateException("Request not done");
        }
        return ad;
    }

    protected abstract void startFetch();

    protected NativeAdListener getLogger() {
        return logger;
    }

    protected void onAdLoaded3(NativeAd2 ad) {
        if (!started) {
            throw new IllegalStateException("Called sync to execute()");
        }
        // A null ad is rejected before any state change, so the request stays Active.
        if (ad == null) {
            throw new NullPointerException("native ad is null");
        }
        state = RequestState.Done_Ok;
        this.ad = ad;

        long elapsedMillis = RealtimeClock.getInstance().getElapsedRealtime() -
                this.requestStartMillis;
        logger.trackEvent(NativeAdListener.AdEvent.AdFetchOk, Long.toString(elapsedMillis));
        notifyCompletion();
    }

    protected void onAdFailed() {
        if (!started) {
            throw new IllegalStateException("Called sync to execute()");
        }
        state = RequestState.Done_Error;

        long elapsedMillis = RealtimeClock.getInstance().getElapsedRealtime() -
                this.requestStartMillis;
        logger.trackEvent(NativeAdListener.AdEvent.AdFetchFail, Long.toString(elapsedMillis));
        notifyCompletion();
    }

    /**
     * Without a listener, the completion is recorded only in state.
     */
    private void notifyCompletion() {
        if (completionListener != null) {
            completionListener.onEvent(this);
        }
    }
}
