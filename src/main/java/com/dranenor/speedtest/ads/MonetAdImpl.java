/*
 * Ad backend used while ads are available. Each AdImpl call is passed straight to static calls on
 * an external library class, and attach makes two calls: first with the activity, then with false.
 */
package com.dranenor.speedtest.ads;

import android.app.Activity;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberen.monetbidder.a_2;

public class MonetAdImpl implements AdImpl {

    @Override
    public void attachActivity(Activity activity) {
        a_2.a(activity);
        a_2.a(false);
    }

    @Override
    public void release() {
        a_2.d();
    }

    @Override
    public void loadAd(PublisherAdView adView, PublisherAdRequest request, int retryCount, ValueCallback<PublisherAdRequest> callback) {
        a_2.a(adView, request, retryCount, callback);
    }
}
