package com.dranenor.speedtest.nativead;

import java.util.List;

/**
 * The source of ad availability state that NativeAdManager reacts to.
 */
public interface AdStatus {

    /**
     * Event for ad manager to respond to.
     */
    interface AdStatusListener {

        void onAdReady();

        void onAdUnavailable();

    }

    /**
     * Add a listener for events when the ad status changes
     * in some way that affects ad visibility.
     */
    void addListener(AdStatusListener listener);

    void removeListener(AdStatusListener listener);

    /**
     * True when an ad may be shown at all; isActive also needs the test to be in the ad phase.
     */
    boolean isReady();

    boolean isActive();

    /**
     * Grows by one per impression; a change means a held ad is stale.
     */
    int getShownCount();

    List<String> getWaterfall();

    /**
     * Counts one ad attach against the frequency cap.
     */
    void onRequest();

}
