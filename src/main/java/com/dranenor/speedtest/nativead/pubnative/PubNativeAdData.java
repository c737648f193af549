/*
 * Bundles one PubNative ad with its raw icon and image bytes.
 */
package com.dranenor.speedtest.nativead.pubnative;

import net.pubnative.library.model.response.NativeAd;

class PubNativeAdData {

    public NativeAd nativeAd;
    public byte[] iconBytes;
    public byte[] imageBytes;

}
