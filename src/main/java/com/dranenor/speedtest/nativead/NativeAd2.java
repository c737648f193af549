package com.dranenor.speedtest.nativead;

/*
 * These functions can be called from the main thread so
 * ad providers have to assure they do things such as messaging
 * their remote systems on another thread.
 */
public interface NativeAd2 {

    /**
     * The returned renderer is prepared, attached, hidden and shut down by NativeAdViewHolder.
     */
    NativeAdRenderer createHolder();

    /**
     * Called by the ad manager when the ad has been attached to its view.
     */
    void onAttached();

    /**
     * Called by the ad manager when the ad's view has been hidden.
     */
    void onHidden();

    void onClicked();

    void onDismissed();

}
