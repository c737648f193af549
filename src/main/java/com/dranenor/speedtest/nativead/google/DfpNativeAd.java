/*
 * Wraps a loaded banner view as a native ad. createHolder may be called once: it passes the view
 * to a new DfpAdViewHolder and drops its own reference, and a second call throws. onAttached
 * reports a view through notifyViewed only on the first attach.
 */
package com.dranenor.speedtest.nativead.google;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dranenor.speedtest.nativead.BaseNativeAd;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdRenderer;

public class DfpNativeAd extends BaseNativeAd
{
    private PublisherAdView adView;
    private boolean created = false;
    private boolean finished = false;

    public DfpNativeAd(PublisherAdView adView, NativeAdListener listener)
    {
        super(listener);
        this.adView = adView;
    }

    @Override
    public NativeAdRenderer createHolder()
    {
        if (created) {
            throw new IllegalStateException("UI already created");
        }

        created = true;
        PublisherAdView view = adView;
        adView = null;

        return new DfpAdViewHolder(view);
    }

    @Override
    public void onAttached()
    {
        super.onAttached();
        if (!finished) {
            finished = true;
            notifyViewed();
        }
    }
}
