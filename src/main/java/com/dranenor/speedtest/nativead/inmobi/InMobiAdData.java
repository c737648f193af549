/*
 * Bundles one loaded InMobi ad's metadata, raw icon and image bytes, and SDK object.
 */
package com.dranenor.speedtest.nativead.inmobi;

import com.inmobi.monetization.IMNative;

class InMobiAdData {

    public InMobiAdMetadata metadata;
    public byte[] iconBytes;
    public byte[] imageBytes;
    public IMNative nativeAd;

}
