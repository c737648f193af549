// Stand-in for the bidder SDK's core entry point (shrunk name kept: the SDK isn't served and its real
// names aren't known). There is no bidder service here, so no bids are added: an ad load hands the
// request back unchanged through the callback, once, on the main thread.
package com.solberen.monetbidder;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

public final class a_2 {

    private a_2() {
    }

    /** Attaches the SDK to an activity (null detaches it). */
    public static void a(Activity activity) {
    }

    /** Sets the SDK's flag the app passes false. */
    public static void a(boolean flag) {
    }

    /** Releases the SDK. */
    public static void d() {
    }

    /** Adds bids to the request within timeoutMs and hands it back. */
    public static void a(PublisherAdView adView, final PublisherAdRequest request, int timeoutMs,
                         final ValueCallback<PublisherAdRequest> callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onReceiveValue(request);
            }
        });
    }
}
