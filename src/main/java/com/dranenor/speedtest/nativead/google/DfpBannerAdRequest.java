/*
 * Fetches one medium rectangle banner for a fixed ad unit and reports success or failure to the
 * base request. startFetch builds a new PublisherAdView and listener, asks the decorator to fill a
 * request builder, then on the UI thread sends it through the decorator's loadAd, whose callback
 * finally calls the view's loadAd. The view's listener callbacks end the fetch with either a
 * DfpNativeAd that takes over the view, or a destroyed view and onAdFailed.
 */
package com.dranenor.speedtest.nativead.google;

import android.content.Context;
import android.util.Log;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dranenor.framework.Unguarded;
import com.dranenor.func.Func2;
import com.dranenor.speedtest.nativead.AbstractNativeAdRequest;
import com.dranenor.speedtest.nativead.NativeAdListener;

/**
 * Requests a DFP medium rectangle banner and reports the outcome.
 */
public class DfpBannerAdRequest extends AbstractNativeAdRequest
{
    private static final String TAG = "GetAdRequestDfpBanner";

    private boolean noFill = false;

    private PublisherAdView adView;
    private final Context context;
    private AdListener adListener;
    private final String adUnitId;
    private final AdRequestDecorator requestDecorator;

    protected DfpBannerAdRequest(Context context, NativeAdListener source,
                                 String adUnitId, AdRequestDecorator requestDecorator)
    {
        super(source);
        this.context = context;
        this.adUnitId = adUnitId;
        this.requestDecorator = requestDecorator;
    }

    @Override
    protected void startFetch()
    {
        // Setup a new adview
        adView = new PublisherAdView(context);
        adView.setAdUnitId(adUnitId);
        adView.setAdSizes(AdSize.MEDIUM_RECTANGLE);
        adListener = new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int errorCode)
            {
                // Callbacks count only while this listener is the current one; nulling adListener
                // after the first callback makes any later one return early, so each fetch ends
                // once.
                if (this != adListener) {
                    return;
                }

                Log.d(TAG, "Ad fetch failed: " + errorCode);

                // No fill is kept apart from other error codes: it sets the flag read by isNoFill
                // and logs NoFill, while other codes log DfpError with the code.
                if (errorCode == AdRequest.ERROR_CODE_NO_FILL) {
                    noFill = true;
                    getLogger().trackEvent(NativeAdListener.AdEvent.NoFill);
                } else {
                    getLogger().trackEvent(NativeAdListener.AdEvent.DfpError, String.valueOf(errorCode));
                }

                adListener = null;
                if (adView != null) {
                    adView.destroy();
                    adView = null;
                }
                onAdFailed();
            }

            @Override
            public void onAdLoaded()
            {
                if (this != adListener) {
                    return;
                }

                adListener = null;
                Log.d(TAG, "onAdLoaded: ");
                // The listener is removed from the view before the view is handed to DfpNativeAd,
                // which then owns it.
                adView.setAdListener(null);
                onAdLoaded3(new DfpNativeAd(adView, getLogger()));
            }
        };
        adView.setAdListener(adListener);

        final PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        requestDecorator.decorateWithAdId(builder).continueWith(new Continuation<PublisherAdRequest.Builder, Void>()
        {
            @Override
            public Void then(Task<PublisherAdRequest.Builder> task) throws Exception
            {
                // The builder passed in is sent whatever the task outcome, since continueWith also
                // runs after a faulted decoration.
                sendRequest(builder);
                return null;
            }
        }, Task.UI_THREAD_EXECUTOR);
    }

    @Unguarded
    protected void sendRequest(PublisherAdRequest.Builder builder)
    {
        // The decorator's loadAd hands the request to its controller, and its callback returns
        // here through onAdRequestComplete.
        requestDecorator.loadAd(adView, builder.build(), new Func2<Void, PublisherAdView, PublisherAdRequest>() {
            @Override
            public Void call(PublisherAdView view, PublisherAdRequest adRequest)
            {
                onAdRequestComplete(view, adRequest);
                return null;
            }
        });
    }

    /**
     * Hook for the decorator's load callback; loads the request into the view.
     */
    @Unguarded
    protected void onAdRequestComplete(PublisherAdView view, PublisherAdRequest adRequest) {
        view.loadAd(adRequest);
    }

    @Unguarded
    protected AdListener getListener()
    {
        return adListener;
    }

    @Unguarded
    protected PublisherAdView getAdView()
    {
        return adView;
    }

    public boolean isNoFill()
    {
        return noFill;
    }
}
