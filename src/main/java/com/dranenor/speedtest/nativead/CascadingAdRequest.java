/*
 * Tries a list of inner ad requests one at a time and completes with the first one that succeeds.
 * Starting posts this object to the executor; run then starts the first pending request, with this
 * object as its completion listener. When an inner request fails, it moves on to the next one if
 * cascading is allowed. It fails once the list is used up or cascading is refused. Only the
 * request in flight is tracked, so other completions are ignored.
 */
package com.dranenor.speedtest.nativead;

import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.nativead.google.DfpBannerAdRequest;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;

import java.util.LinkedList;
import java.util.List;

/**
 * Attempt to fetch an ad from a list of native ad sources, cascading to the next in list
 * on error.
 */
public class CascadingAdRequest extends AbstractNativeAdRequest
        implements Listener<NativeAdRequest>, Runnable {

    /**
     * Copied from the constructor's list and consumed from the front, so each inner request is
     * started at most once.
     */
    private final LinkedList<NativeAdRequest> pending;
    private NativeAdRequest current;
    private final TaskExecutor scheduler;

    public CascadingAdRequest(TaskExecutor handler,
                              NativeAdListener eventListener,
                              List<NativeAdRequest> requests) {
        super(eventListener);
        scheduler = handler;
        pending = new LinkedList<NativeAdRequest>(requests);
    }

    @Override
    protected void startFetch() {
        // An empty list is only logged here; the posted run then fails the cascade at once.
        if (pending.isEmpty()) {
            getLogger().trackEvent(NativeAdListener.AdEvent.CascNoInnerRequests);
        }
        scheduler.post(this);
    }

    private void tryNextRequest() {
        if (pending.isEmpty()) {
            Log.d(TAG, "No more request to try");
            onAdFailed();
        } else {
            // Registering as listener before start routes the inner request's completion back into
            // onEvent.
            current = pending.removeFirst();
            current.setCompletionListener(this);
            Log.d(TAG, "Fetching: " + current);
            current.start();
        }
    }

    private static final String TAG = CascadingAdRequest.class.getSimpleName();

    @Override
    public void onEvent(NativeAdRequest src) {
        // Events from any request other than the one in flight are dropped. current is cleared
        // first, so a repeated event from the same finished request is ignored.
        if (current == src) {
            NativeAdRequest completed = current;
            current = null;

            Log.d(TAG, "Request complete: " + completed.getState());
            // Success ends the cascade with the inner request's ad, and any remaining pending
            // requests are never started.
            if (src.getState() == RequestState.Done_Ok) {
                onAdLoaded3(completed.getAd());
            } else {
                if (canCascade(completed)) {
                    tryNextRequest();
                } else {
                    Log.d(TAG, "Cascading not allowed, aborting");
                    onAdFailed();
                }
            }
        }
    }

    /**
     * A DFP request that failed for a reason other than no fill stops the cascade; any other
     * failed request lets the next one run.
     */
    private boolean canCascade(NativeAdRequest completed) {
        if (completed instanceof DfpBannerAdRequest) {
            DfpBannerAdRequest dfpRequest = (DfpBannerAdRequest) completed;
            return dfpRequest.isNoFill();
        } else {
            return true;
        }
    }

    @Override
    public void run() {
        // Run as a post so that completion is reported after start() returns
        tryNextRequest();
    }

    /**
     * Builds the event reporter tagged "Casc" that NativeAdRequestFactory passes to the outer
     * request.
     */
    public static NativeAdListener createLogger(AnalyticsTracker tracker) {
        return new AdEventReporter(DevMetrics.getLogger(), tracker, "Casc");
    }
}
