package com.dranenor.speedtest.nativead;

/**
 * Receives ad lifecycle events together with optional extra text.
 */
public interface NativeAdListener {

    enum AdEvent {
        AdShown,
        AdReShown,
        AdHidden,
        AdViewed,
        AdClicked,
        AdDismissed,
        AdFetchBegin, // The process of finding an ad is starting.
        /**
         * Together with AdFetchFail, this event's info is reported as the load duration.
         */
        AdFetchOk,    // The metadata was fetched and everything is on track for a good ad to
                      // display.
        AdFetchFail,
        AdDisabledScreenTooSmall,
        AdNotAvailableInTime,
        AdMetadataFail,

        /*
         * Events signaled by the services
         */
        NoFill,
        CascNoInnerRequests,
        InMobiInitializationError,
        InMobiNotInitialized,
        InMobiMetadataInternalError,
        InMobiMetadateNetworkError,
        InMobiMetadataFetchFail,
        InMobiMetadataError, // errors not specifically enumerated
        IconFail,
        ImageFail,
        InMobiFailEmptyLandingUrl,
        /** PubNative Specifics */
        PubNativeMetadataFail,
        PubNativeSelectInstalledApp,
        PubNativeViewRecorded,
        PubNativeViewRecordFail,
        DfpError,

    }

    /**
     * Same as the two-argument form with no info.
     */
    void trackEvent(AdEvent ev);

    void trackEvent(AdEvent ev, String info);

}
