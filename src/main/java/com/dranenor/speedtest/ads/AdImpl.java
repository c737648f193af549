/*
 * Defines the ad backend contract that AdController swaps between: bind to an activity, release,
 * and load an ad that reports its request through a callback.
 */
package com.dranenor.speedtest.ads;

import android.app.Activity;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public interface AdImpl {

    void attachActivity(Activity activity);

    void release();

    void loadAd(PublisherAdView adView, PublisherAdRequest request, int retryCount, ValueCallback<PublisherAdRequest> callback);
}
