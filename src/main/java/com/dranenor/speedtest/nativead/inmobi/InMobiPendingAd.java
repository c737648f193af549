/*
 * Wraps one loaded InMobi ad for the base ad type. It reports a view on the first attach and gives
 * its ad data to exactly one renderer.
 */
package com.dranenor.speedtest.nativead.inmobi;

import com.dranenor.speedtest.nativead.BaseNativeAd;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdRenderer;

public class InMobiPendingAd extends BaseNativeAd {

    private boolean closed = false;
    private InMobiAdData adData;

    public InMobiPendingAd(NativeAdListener adSource, InMobiAdData adData) {
        super(adSource);
        this.adData = adData;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        if (!closed) {
            closed = true;
            // Report the view only once, on the first attach
            notifyViewed();
        }
    }

    @Override
    public NativeAdRenderer createHolder() {
        // The data moves into the first holder and the field is cleared. A second createHolder
        // call therefore throws instead of sharing one SDK object between two views.
        if (adData == null) {
            throw new IllegalStateException("Ad content missing");
        }
        InMobiAdData content = adData;
        adData = null;
        return createAdView(content);
    }

    protected InMobiNativeAdView createAdView(InMobiAdData content) {
        return new InMobiNativeAdView(content);
    }

    protected InMobiAdData getAdData() {
        return adData;
    }

}
