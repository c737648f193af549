package com.dranenor.speedtest.nativead;

/**
 * Base native ad that reports shown, hidden, clicked, dismissed and viewed events.
 */
public abstract class BaseNativeAd implements NativeAd2 {

    private boolean shown = false;
    protected final NativeAdListener logger;

    public BaseNativeAd(NativeAdListener logger) {
        this.logger = logger;
    }

    @Override
    public void onAttached() {
        // might be attached to screen multiple times; later attachments are reported as re-shown
        if (!shown) {
            shown = true;
            logger.trackEvent(NativeAdListener.AdEvent.AdShown);
        } else {
            logger.trackEvent(NativeAdListener.AdEvent.AdReShown);
        }
    }

    @Override
    public void onHidden() {
        logger.trackEvent(NativeAdListener.AdEvent.AdHidden);
    }

    @Override
    public void onClicked() {
        logger.trackEvent(NativeAdListener.AdEvent.AdClicked);
    }
    @Override
    public void onDismissed() { logger.trackEvent(NativeAdListener.AdEvent.AdDismissed);}

    /**
     * Sends the viewed event with no extra value.
     */
    protected void notifyViewed() {
        logger.trackEvent(NativeAdListener.AdEvent.AdViewed, null);
    }

    @Override
    public abstract NativeAdRenderer createHolder();
}
