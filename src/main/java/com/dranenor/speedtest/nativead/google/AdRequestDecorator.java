/*
 * Contract for preparing ad manager requests: the two decorate methods fill a request builder
 * asynchronously and return it through a task, and loadAd sends a built request into a view.
 */
package com.dranenor.speedtest.nativead.google;

import bolts.Task;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dranenor.func.Func2;

public interface AdRequestDecorator
{
    Task<PublisherAdRequest.Builder> decorateWithAdId(final PublisherAdRequest.Builder builder);

    /**
     * Loads the request into the view and reports back through the listener.
     */
    void loadAd(final PublisherAdView view,
                final PublisherAdRequest adRequest,
                final Func2<Void, PublisherAdView, PublisherAdRequest> listener);

    Task<PublisherAdRequest.Builder> decorateWithAdIdLite(final PublisherAdRequest.Builder builder);
}
