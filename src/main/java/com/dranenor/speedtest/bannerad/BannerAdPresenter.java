/*
 * Shows at most one banner ad in the activity's ad container, and only once ads are enabled and a
 * speed test has finished. onCreate finds the container and subscribes to config changes. onResume
 * subscribes to the ad manager and, while the test is still running, to test completion, then
 * calls refreshAd; onPause and onDestroy undo these steps. refreshAd first decides whether the ad
 * view should exist, creating or destroying it, and then applies the visible flag to the
 * container. Requests are decorated asynchronously, and a load result for a view that has since
 * been replaced is dropped.
 */
package com.dranenor.speedtest.bannerad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import bolts.Continuation;
import bolts.Task;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dranenor.appcommon.R;
import com.dranenor.framework.LifecycleFragment;
import com.dranenor.framework.Listener;
import com.dranenor.framework.Unguarded;
import com.dranenor.func.Func2;
import com.dranenor.speedtest.ads.AdManager;
import com.dranenor.speedtest.nativead.google.AdRequestDecorator;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestengine.config.ClientSettings;
import com.dranenor.speedtestengine.config.ConfigProvider;

/** Displays banner ads (who'd thunk?).  Works off the AdManager and a few other assorted
 * objects to determine what ad, if any, to display.
 *
 */
public class BannerAdPresenter
    extends LifecycleFragment
    implements AdManager.AdListener2
{
    /**
     * Fallback unit used when there are no client settings or their banner id is empty.
     */
    private static final String DEFAULT_AD_UNIT_ID = "/0000/ads.example/banner";

    private final AnalyticsTracker analytics;
    private final AdRequestDecorator nativeAdLoader;
    private final ConfigProvider configStore;
    private final AdManager adManager;
    private final Context context;
    /** Test completion state */
    private final TestCompletionWatcher testCompletion;

    /** *
     * The current (latest) ad view.
     */
    private PublisherAdView adView;
    /**
     * The container object for adView.
     */
    private ViewGroup adsContainer;
    /**
     * Listens for config changes
     */
    private ConfigChangeListener configListener;
    /**
     * Makes it possible to detect the test completion state transition
     */
    private BannerTestListener bannerListener;
    /**
     * Whether ads are enabled for this user.
     */
    private boolean adAvailable = false;
    /**
     * Whether the ad container should be shown.
     */
    private boolean visible = false;
    /**
     * The listener of show/hide/loaded events
     */
    private AdListener adListener;

    public BannerAdPresenter(Context context,
                             AnalyticsTracker analytics,
                             TestCompletionWatcher testCompletion,
                             AdRequestDecorator nativeAdLoader,
                             ConfigProvider configStore,
                             AdManager adManager)
    {
        this.context = context;
        this.analytics = analytics;
        this.testCompletion = testCompletion;
        this.nativeAdLoader = nativeAdLoader;
        this.configStore = configStore;
        this.adManager = adManager;
    }

    /**
     * Visibility is re-applied only on a real change, and the flag takes effect only while an ad
     * view exists.
     */
    public void setVisible(boolean visible)
    {
        if (this.visible != visible) {
            this.visible = visible;
            applyVisibility();
        }
    }

    public int getAdHeight()
    {
        // getDimension gives pixels as a float; the cast truncates, e.g. 50.75 becomes 50.
        return (int) context.getResources().getDimension(R.dimen.ad_height);
    }

    public boolean getAdAvailable() {
        return adAvailable;
    }

    public boolean getVisible() {
        return visible;
    }

    @Override
    public void onCreate(Activity activity)
    {
        // Must be set before refreshAd runs, since updateAdState skips all view work while the
        // container is null.
        adsContainer = (ViewGroup) activity.findViewById(R.id.adsBackgroundLayout);

        configListener = new ConfigChangeListener();
        configStore.addConfigListener(configListener);
    }

    @Override
    public void onResume()
    {
        // Registered here and removed in onPause, so onChanged arrives only between resume and
        // pause.
        adManager.addListener(this);
        // Waits for completion only if the test is still running; otherwise refreshAd below
        // already sees the finished state.
        if(!testCompletion.isTestFinished()) {
            bannerListener = new BannerTestListener();
            testCompletion.addListener(bannerListener);
        }

        refreshAd();
        if (adView != null) {
            // Undoes the pause from onPause, and also resumes a view that refreshAd has just
            // created.
            adView.resume();
        }
    }

    @Override
    public void onStop() {}

    @Override
    public void onPause() {
        adManager.removeListener(this);
        if (adView != null) {
            adView.pause();
        }
        // Paired with the registration in onResume, so each resume adds at most one test listener.
        releaseBannerListener();
    }

    @Override
    public void onDestroy() {
        // Runs while adsContainer is still set, because destroyAdView removes the view from it.
        destroyAdView();

        adsContainer = null;

        // The field is cleared before unregistering, so a late event to the old listener fails its
        // configListener == this check.
        ConfigChangeListener l = configListener;
        configListener = null;
        if (l != null) {
            configStore.removeConfigListener(l);
        }
    }

    @Override
    public void onChanged() {
        // AdManager callback; re-reads whether ads are enabled and rebuilds or removes the view to
        // match.
        refreshAd();
    }

    private void refreshAd() {
        // State comes first, so visibility is applied to whichever view exists after the update.
        updateAdState();
        applyVisibility();
    }

    private void updateAdState() {
        // Cached for getAdAvailable even while no container is attached.
        adAvailable = adManager.isAdsEnabled();

        if (null != adsContainer) {
            // Ads are only shown once enabled and after a test has finished
            if (adAvailable && testCompletion.isTestFinished()) {
                if (null == adView) {
                    createAdView();
                }
            } else {
                destroyAdView();

                adsContainer.setVisibility(View.GONE);
            }
        }
    }

    private void applyVisibility() {
        // With no ad view the container is left alone; updateAdState has already hidden it
        // whenever it removes or skips the view.
        if(adView != null) {
            if (visible) {
                adsContainer.setVisibility(View.VISIBLE);
            } else {
                adsContainer.setVisibility(View.GONE);
            }
        }
    }

    private String getAdUnitId() {
        // Falls back to the default unit when the config has none
        String adUnitId;
        // A missing settings object and an empty banner id both lead to DEFAULT_AD_UNIT_ID.
        ClientSettings config = configStore.getClientSettings();
        if(config == null) {
            adUnitId = DEFAULT_AD_UNIT_ID;
        } else {
            adUnitId = config.getDfpBannerId();
            // An empty or null banner id also falls back, so the view always gets a non-empty unit
            // id.
            if(TextUtils.isEmpty(adUnitId)) {
                adUnitId = DEFAULT_AD_UNIT_ID;
            }
        }
        return adUnitId;
    }

    /**
     * Only reached from updateAdState after its container check, so adsContainer is non-null here.
     */
    private void createAdView() {
        // Create the ad view with its listener, add it to the container and load it
        adView = newAdView(context);
        // A fresh listener per view; once a later createAdView replaces adListener, events from
        // this one are ignored.
        adListener = new AdListenerImpl(analytics);
        adView.setAdListener(adListener);
        adView.setAdSizes(AdSize.BANNER);
        adView.setAdUnitId(getAdUnitId());
        adView.setId(R.id.adContent);

        // Pixel sizes come from resources, and CENTER_HORIZONTAL centres the fixed-size banner
        // inside the container.
        int width = context.getResources().getDimensionPixelSize(R.dimen.ad_width);
        int height = context.getResources().getDimensionPixelSize(R.dimen.ad_height);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(width, height);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        adView.setLayoutParams(params);

        adsContainer.addView(adView);

        analytics.trackEvent(AnalyticsTracker.Event.BANNER_AD_CREATED);

        loadAd(adView);
    }

    /**
     * Overridable factory, so a subclass can supply its own view.
     */
    protected PublisherAdView newAdView(Context context) {
        return new PublisherAdView(context);
    }

    private void loadAd(final PublisherAdView adView) {
        PublisherAdRequest.Builder adBuilder = new PublisherAdRequest.Builder();
        requestAd(adView, adBuilder);
    }

    /**
     * Passes the builder to the decorator first, then on the UI thread builds that same builder
     * and asks nativeAdLoader to load it, handing the result to onAdLoaded2.
     */
    @Unguarded
    protected void requestAd(PublisherAdView adView, PublisherAdRequest.Builder adBuilder) {
        nativeAdLoader.decorateWithAdIdLite(adBuilder)
                .continueWith(new Continuation<PublisherAdRequest.Builder, Void>() {
                          @Override
                          public Void then(Task<PublisherAdRequest.Builder> task)
                                  throws Exception {
                              return buildRequest(task);
                          }

                          public Void buildRequest(Task<PublisherAdRequest.Builder> task)
                                  throws Exception {
                              nativeAdLoader
                                      .loadAd(adView,
                                              adBuilder.build(),
                                              new Func2<Void, PublisherAdView, PublisherAdRequest>() {
                                                  @Override
                                                  public Void call(PublisherAdView view,
                                                                   PublisherAdRequest request) {
                                                      onAdLoaded2(view, request);
                                                      return null;
                                                  }
                                              });
                              return null;
                          }
                      }, Task.UI_THREAD_EXECUTOR);
    }

    @Unguarded
    protected void onAdLoaded2(PublisherAdView adView, PublisherAdRequest request) {
        // The identity check drops results for a view that destroyAdView or a newer createAdView
        // has replaced, e.g. after an ad unit change.
        if (adView == this.adView) {
            onAdRequestReady(adView, request);
        }
    }

    /**
     * Called when the request for the current ad view is ready; loads it into the view.
     *
     * @param pendingAdView The ad view to be posted
     * @param pendingRequest The request
     */
    protected void onAdRequestReady(PublisherAdView pendingAdView, PublisherAdRequest pendingRequest) {
        // Starts the real load; the view's AdListenerImpl then reports its outcome.
        pendingAdView.loadAd(pendingRequest);
    }

    /**
     * Removes the current ad view from its container and destroys it.
     */
    private void destroyAdView() {
        // The field is cleared first, so a later onAdLoaded2 for this view fails its identity
        // check.
        PublisherAdView pendingAd = adView;
        adView = null;
        if (pendingAd != null) {
            adsContainer.removeView(pendingAd);
            pendingAd.destroy();
        }
    }

    private void releaseBannerListener() {
        BannerTestListener bl = bannerListener;
        bannerListener = null;
        if(null != bl) {
            testCompletion.removeListener(bl);
        }
    }

    /**
     * Acts only while a view exists; a view created later reads the current unit id anyway.
     */
    private void onConfigUnitChanged() {
        if (adView != null) {
            String id = getAdUnitId();
            // Make sure the unit id changed..
            if (!id.equals(adView.getAdUnitId())) {
                destroyAdView();
                refreshAd();
            }
        }
    }

    private void onTestComplete() {
        // Re-checks the flag because the event carries no state; once the test is finished the
        // listener is released, since it is no longer needed.
        if(testCompletion.isTestFinished()) {
            releaseBannerListener();
            refreshAd();
        }
    }

    private boolean isCurrentListener(AdListener listener) {
        // Identity comparison, so only the listener of the newest view counts.
        return listener == adListener;
    }

    protected ConfigChangeListener getConfigListener() {
        return configListener;
    }

    protected BannerTestListener getBannerListener() {
        return bannerListener;
    }

    /**
     * Reports the banner ad's events to analytics while it is the current listener.
     */
    protected class AdListenerImpl
        extends com.google.android.gms.ads.AdListener
    {
        private final AnalyticsTracker analytics;

        public AdListenerImpl(AnalyticsTracker analyticsTracker) {
            analytics = analyticsTracker;
        }

        @Override
        public void onAdFailedToLoad(int i) {
            // Failures from listeners of replaced views are not reported.
            if(isCurrentListener(this)) {
                // The SDK's error code is attached as the ERROR_CODE attribute.
                analytics.trackEvent(
                        AnalyticsTracker.Event.BANNER_AD_LOAD_FAIL,
                        AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                                AnalyticsTracker.Attribute.ERROR_CODE,
                                i
                        )
                );
            }
        }

        @Override
        public void onAdOpened() {
            if (isCurrentListener(this)) {
                // Opening the ad is counted as a banner click.
                analytics.trackEvent(AnalyticsTracker.Event.BANNER_AD_CLICKED);
            }
        }

        @Override
        public void onAdLoaded() {
            if(isCurrentListener(this)) {
                analytics.trackEvent(AnalyticsTracker.Event.BANNER_AD_LOAD_OK);
            }
        }
    }

    /**
     * Refreshes the ad once the test has finished.
     */
    protected class BannerTestListener
        implements Listener<TestCompletionWatcher>
    {
        @Override
        public void onEvent(TestCompletionWatcher object) {
            // A listener already released by releaseBannerListener ignores the event.
            if(bannerListener == this) {
                onTestComplete();
            }
        }
    }

    /**
     * Recreates the ad view when the configured ad unit id changes.
     */
    protected class ConfigChangeListener
        implements Listener<ConfigProvider>
    {
        @Override
        public void onEvent(ConfigProvider object) {
            // Any config event triggers the unit check, which acts only when the banner id differs
            // from the view's.
            if(configListener == this) {
                onConfigUnitChanged();
            }
        }
    }
}
