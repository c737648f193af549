package com.dranenor.speedtest.nativead;

import com.dranenor.framework.Listener;

/**
 * A native ad request.
 */
public interface NativeAdRequest {

    /**
     * Sets the listener called upon completion of the request. The implementation should return
     * immediately after starting the request and not call the completion listener synchronously.
     * @param listener listener notified when the request completes
     */
    public void setCompletionListener(Listener<NativeAdRequest> listener);

    /**
     * Starts Idle, becomes Active on start, then ends Done_Ok or Done_Error.
     */
    public RequestState getState();

    public void start();

    /**
     * Throws unless the request is done; after an error the ad may be null.
     */
    public NativeAd2 getAd();

    public static enum RequestState {
        Idle,
        Active,
        Done_Ok,
        Done_Error,
    }
}
