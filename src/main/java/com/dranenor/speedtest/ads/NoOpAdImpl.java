/*
 * Backend installed while ads are unavailable. Attach and release do nothing, and loadAd hands the
 * request straight back to the callback, so callers still get their completion.
 */
package com.dranenor.speedtest.ads;

import android.app.Activity;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public class NoOpAdImpl implements AdImpl {

    @Override
    public void attachActivity(Activity activity) { }

    @Override
    public void release() { }

    @Override
    public void loadAd(PublisherAdView adView, PublisherAdRequest request, int retryCount, ValueCallback<PublisherAdRequest> callback) {
        callback.onReceiveValue(request);
    }
}
