/*
 * Holds at most one native ad and at most one in-flight request, driven by AdStatus notifications
 * and by calls from the view side. On each onAdReady it drops an ad attached under an older shown
 * count, cancels everything when ads are no longer allowed, and starts a request through the
 * factory when ads are active and it is idle. A completed request hands its ad over and the
 * AdChangeListener is told, so the view can pick it up; attach, hide, click and dismiss calls act
 * on the current ad only. The static create methods assemble the providers, request factory and
 * event reporter around a given AdStatus.
 */
package com.dranenor.speedtest.nativead;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.framework.LifecycleListener;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.app.AppComponentProvider;
import com.dranenor.speedtest.nativead.google.DfpAdProvider;
import com.dranenor.speedtest.nativead.inmobi.InMobiAdFactory;
import com.dranenor.speedtest.nativead.pubnative.PubNativeAdProvider;
import com.dranenor.speedtest.nativead.util.Size;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.utils.ObjectUtils;

import java.util.concurrent.ExecutorService;

import org.zwanoo.android.speedtesu.R;

public class NativeAdManager implements Listener<NativeAdRequest>, LifecycleListener,
        AdStatus.AdStatusListener {

    private static final String TAG = NativeAdManager.class.getSimpleName();

    public interface AdChangeListener {

        void onAdChanged();

    }

    private final NativeAdListener listener;
    private final NativeAdRequestFactory waterfall;
    private final AdStatus status;
    /**
     * Non-null from requestAd until the request completes or is cancelled.
     */
    private NativeAdRequest currentRequest;

    private NativeAd2 ad;
    /**
     * Shown count captured when the current ad was attached; null while no ad is attached, which
     * keeps a loaded but unseen ad from being treated as stale.
     */
    private Integer loadKey;

    private AdChangeListener changeListener;

    public NativeAdManager(NativeAdListener listener, NativeAdRequestFactory waterfall,
            AdStatus status) {
        this.listener = listener;
        this.waterfall = waterfall;
        this.status = status;
    }

    public void register() {
        // Until this is called the manager hears no AdStatus events; onDestroy undoes it.
        status.addListener(this);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onStop() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onResume() {

    }

    @Override
    public void onDestroy() {
        status.removeListener(this);
    }

    public void setChangeListener(AdChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    @Override
    public void onAdReady() {
        // Example: an ad attached at shown count 2 has loadKey 2; after recordImpression the count
        // is 3, the values differ and the ad is cleared. An ad that is not yet attached has a null
        // loadKey, and dropStaleAd leaves it alone.
        if (!ObjectUtils.safeEquals(loadKey, status.getShownCount())) {
            /*
             * If an ad is loaded and the shown count increases
             * that means we should get a new ad.
             */
            dropStaleAd();
        }

        // isReady false discards both the request and the held ad; ready but not active leaves any
        // held ad and running request as they are.
        if (!status.isReady()) {
            cancelRequest();
        } else if (status.isActive()) {
            requestAd();
        }
        // Otherwise wait for the next event
    }

    private void cancelRequest() {
        NativeAdRequest request = currentRequest;
        currentRequest = null;
        if (request != null) {
            // With its listener detached, a cancelled request that finishes later cannot reach
            // onEvent.
            request.setCompletionListener(null);
        }
        clearAd();
    }

    private void dropStaleAd() {
        if (loadKey != null) {
            clearAd();
        }
    }

    @Override
    public void onAdUnavailable() {
        // Reported only while a fetch is still running; a held ad or an idle manager sends
        // nothing.
        if (currentRequest != null) {
            Log.i(TAG, "Ad fetch still in progress");
            listener.trackEvent(NativeAdListener.AdEvent.AdNotAvailableInTime);
        }
    }

    /*
     * Kick off the ad request only when there is no currently loading ad
     * and no ad is held.
     */
    private void requestAd() {
        // Skipped when an ad is held or a request is running, so repeated onAdReady calls never
        // start a second request.
        if (isIdle()) {
            Log.d(TAG, "Requesting ad");

            currentRequest = newAdRequest();
            currentRequest.setCompletionListener(this);
            currentRequest.start();
        }
    }

    private boolean isIdle() {
        return (ad == null) && (currentRequest == null);
    }

    @Override
    public void onEvent(NativeAdRequest source) {
        // Results from any request other than the current one are ignored. The request slot is
        // freed before the state is checked, so after an error or an unexpected state the manager
        // is idle and the next onAdReady can try again.
        if (currentRequest == source) {
            NativeAdRequest request = currentRequest;
            currentRequest = null;

            boolean fillDone = false;
            NativeAdRequest.RequestState state = source.getState();
            if (state == NativeAdRequest.RequestState.Done_Ok) {
                Log.d(TAG, "Retrieved ad");
                fillDone = true;
            } else if (state == NativeAdRequest.RequestState.Done_Error) {
                Log.i(TAG, "Failed to get ad");
            } else {
                Log.e(TAG, "Unexpected request state: " + state);
            }

            if (fillDone) {
                ad = request.getAd();
                notifyChanged();
            }
        }
    }

    public NativeAd2 getAd() {
        return ad;
    }

    private void clearAd() {
        if (ad != null) {
            ad = null;
            loadKey = null;
            notifyChanged();
        }
    }

    public void onAdAttached(NativeAd2 ad) {
        if (isCurrentAd(ad)) {
            // loadKey is set before onRequest because onRequest may call onAdReady synchronously
            // when the cap is crossed, and that call must see the ad as current rather than stale.
            // ad.onAttached uses the argument, which stays valid even if that call cleared
            // this.ad.
            loadKey = status.getShownCount();
            status.onRequest();
            ad.onAttached();
        }
    }

    public void onAdHidden(NativeAd2 ad) {
        if (isCurrentAd(ad)) {
            ad.onHidden();
        }
    }

    public void onAdClicked(NativeAd2 ad) {
        if (isCurrentAd(ad)) {
            // The fields are cleared before calling into the ad, so anything reached from
            // onClicked already sees no current ad; the change listener is told afterwards.
            final NativeAd2 temp = this.ad;
            this.ad = null;
            loadKey = null;
            temp.onClicked();
            notifyChanged();
        }
    }

    public void onAdDismissed(NativeAd2 ad) {
        if (isCurrentAd(ad)) {
            // Same order as in onAdClicked.
            final NativeAd2 temp = this.ad;
            this.ad = null;
            loadKey = null;
            temp.onDismissed();
            notifyChanged();
        }
    }

    private NativeAdRequest newAdRequest() {
        return waterfall.buildRequest(status.getWaterfall());
    }

    private boolean isCurrentAd(NativeAd2 ad) {
        // Identity check, so a view callback for an ad that was already replaced or cleared does
        // nothing.
        return (ad != null) && (ad == this.ad);
    }

    private void notifyChanged() {
        if (changeListener != null) {
            changeListener.onAdChanged();
        }
    }

    /*
     * Factory methods.
     */

    public static NativeAdManager create(Activity activity) {
        // Takes the AdStatus from the application's component provider.
        final AppComponentProvider components = SpeedTestApplication.getAppOf(activity);
        return create(activity, components, components.getNativeAdManager());
    }

    public static NativeAdManager create(Activity activity, AppComponentProvider components,
            AdStatus status) {
        return create(activity, components.getAnalyticsSink(), components.getThreadHelper(),
                components.getDefaultExecutor(), status, components.getConfigStore(),
                activity.getResources());
    }

    public static NativeAdManager create(Activity activity, AnalyticsTracker analytics,
            TaskExecutor executor, ExecutorService exec, AdStatus status,
            ConfigProvider config, Resources res) {
        final Size iconSizes = buildIconSizes(res);
        final InMobiAdFactory inmobi = new InMobiAdFactory(activity, executor, exec, analytics);
        final PubNativeAdProvider pub = new PubNativeAdProvider(activity, executor, exec,
                DevMetrics.getLogger(), analytics, iconSizes);
        final DfpAdProvider google = new DfpAdProvider(activity, DevMetrics.getLogger(), analytics,
                config, SpeedTestApplication.getAppOf(activity).getGoogleNativeAdProvider());
        final NativeAdRequestFactory factory = new NativeAdRequestFactory(executor, analytics,
                inmobi, pub, google);
        // Every event from a manager built here is logged under the placement name Policy, for
        // example NativeAd:Policy:Clicked.
        final NativeAdListener events = new AdEventReporter(DevMetrics.getLogger(), analytics,
                "Policy");

        return new NativeAdManager(events, factory, status);
    }

    static Size buildIconSizes(Resources res) {
        // getDimension returns pixels as a float; ceil rounds a fractional size such as 47.25 up
        // to 48.
        final int w = (int) Math.ceil(res.getDimension(R.dimen.native_ad_icon_dim));
        final int h = (int) Math.ceil(res.getDimension(R.dimen.native_ad_img_width));
        return new Size(w, h);
    }

}
