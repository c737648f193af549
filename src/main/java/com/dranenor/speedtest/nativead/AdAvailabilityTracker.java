/*
 * Decides whether native ads may be requested and whether the app is in the phase to show one, and
 * tells AdStatusListener subscribers when either answer may have changed. Eligibility combines the
 * server settings pushed through applySettings, the ad-enabled state from the ad manager, a
 * screen-size check made once in the constructor, and a request cap counted per
 * DeviceInfo.getCount() value. The nested ConfigListener wires the tracker to the speed test
 * controller, the ad manager and the config provider: a completed Download stage sets visible,
 * each onConfig raises the shown count and clears visible, and onFinish becomes an unavailable
 * notice. Listeners get only a nudge and must query isReady, isActive and getShownCount
 * themselves.
 */
package com.dranenor.speedtest.nativead;

import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.framework.Unguarded;
import com.dranenor.framework.Listener;
import com.dranenor.error.TestError;
import com.dranenor.speedtest.ads.AdManager;
import com.dranenor.speedtest.app.DeviceInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.StageObserver;
import com.dranenor.speedtestengine.config.ClientSettings;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.speedtestengine.config.TestSessionConfig;
import com.dranenor.utils.ObjectUtils;

import java.util.Arrays;
import java.util.List;

/**
 * This class works out whether an ad may be displayed in the
 * current context. This does not make a decision on whether a
 * particular ad display is needed, it just determines when the
 * data becomes available and whether it may be loaded.
 */
public class AdAvailabilityTracker implements AdStatus {

    private final AnalyticsTracker analytics;
    private final DeviceInfo clock;
    private final NativeAdListener events;

    private boolean adsDisabled = false;
    private boolean pausedForAds = false;
    private boolean screenLarge; // set in ctor

    /**
     * Boxed so it can be compared directly with the nullable Integer from settings; -1 disables
     * the cap, and 0 makes isWithinFrequencyCap false for every request count.
     */
    private Integer frequencyCap = -1; // -1 means no cap
    /**
     * Requests counted in the current window; isWithinFrequencyCap resets it to 0 whenever
     * DeviceInfo.getCount() differs from windowStart.
     */
    private int requestCount;
    /**
     * The getCount() value that the current requestCount belongs to.
     */
    private long windowStart;

    private boolean visible; // Is the application in the correct
    // phase to show ads.
    private int shownCount;

    /**
     * Replaced as a whole by updateWaterfall; getWaterfall returns this same list, which
     * NativeAdManager uses to build each request.
     */
    private List<String> waterfall = Arrays.asList("dfp");  // default for initialization

    private final ListenerSet listeners = new ListenerSet();

    public AdAvailabilityTracker(DisplayMetrics displayMetrics,
            AnalyticsTracker analytics, NativeAdListener events, DeviceInfo deviceInfo) {
        this.analytics = analytics;
        this.events = events;
        clock = deviceInfo;
        // events must already be assigned here, because a screen judged too small is reported
        // through it.
        checkScreenSize(displayMetrics);
    }

    @Override
    public void addListener(AdStatusListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(AdStatusListener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public boolean isReady() {
        return canShow();
    }

    @Override
    public boolean isActive() {
        return canShow() && visible;
    }

    @Override
    public int getShownCount() {
        return shownCount;
    }

    @Override
    public List<String> getWaterfall() {
        return waterfall;
    }

    @Override
    public void onRequest() {
        // Notifies only when this one request moves the tracker across the cap, and the first
        // isWithinFrequencyCap call may also start a new window. Example with a cap of 2:
        // requestCount 1 gives true before, 2 gives false after, so listeners hear onAdReady;
        // going from 2 to 3 both calls give false and nothing is sent.
        boolean changed = isWithinFrequencyCap();
        requestCount += 1;
        changed = changed != isWithinFrequencyCap();
        if (changed) {
            listeners.notifyAdReady();
        }
    }

    public void recordImpression() {
        // Reached from each onConfig via ConfigListener; the new count makes any ad
        // NativeAdManager attached earlier stale, and clearing visible notifies listeners if it
        // was set.
        shownCount += 1;
        setDownloading(false);
    }

    // Integration Hooks

    /**
     * Observer function called when a stage of
     * the test completes.
     */
    public void onTestPhaseChanged(Stage stage) {
        // Only a completed Download stage makes ads visible; visible stays set until
        // recordImpression clears it.
        if (stage == Stage.Download) {
            if (canShow()) {
                setDownloading(true);
            }
        }
    }

    public void notifyUnavailable() {
        // Suppressed when ads are not allowed at all, so a late ad is reported only while one
        // could have been shown.
        if (canShow()) {
            listeners.notifyUnavailable();
        }
    }

    private void setDownloading(boolean visible) {
        // The parameter shadows the field; listeners hear onAdReady only on a real change, so
        // repeated Download completions send a single notice.
        if (this.visible != visible) {
            this.visible = visible;
            listeners.notifyAdReady();
        }
    }

    public void applySettings(ClientSettings settings) {
        if (settings == null) {
            return;
        }

        // Boolean |= evaluates its right side every time, so all three settings are applied even
        // after one has changed, and listeners get one onAdReady for the whole batch.
        boolean b = false;
        b |= updateAdsDisabled(settings.getNativeAdsDisabled());
        b |= updateFrequencyCap(settings.getAdsPerSession());
        b |= updateWaterfall(settings.getNativeWaterfall());

        if (b) {
            listeners.notifyAdReady();
        }
    }

    private boolean updateAdsDisabled(Boolean debugMode) {
        boolean changed = false;
        // A null setting leaves the current value in place and counts as no change.
        if ((debugMode != null) && !ObjectUtils.safeEquals(adsDisabled, debugMode)) {
            changed = true;
            adsDisabled = debugMode;
        }
        return changed;
    }

    private boolean updateFrequencyCap(Integer maxRetries) {
        boolean changed = false;
        // Null keeps the existing cap; a value of -1 from the server removes the cap.
        if ((maxRetries != null) && !ObjectUtils.safeEquals(frequencyCap, maxRetries)) {
            changed = true;
            frequencyCap = maxRetries;
        }
        return changed;
    }

    private boolean updateWaterfall(List<String> hosts) {
        boolean changed = false;
        if ((hosts != null) && !ObjectUtils.safeEquals(waterfall, hosts)) {
            changed = true;
            // Keeps the caller's list itself and reports it to analytics joined by commas, so a
            // list of the two entries a and b becomes the attribute value a,b.
            waterfall = hosts;
            analytics.setAttribute(AnalyticsTracker.Attribute.NATIVE_AD_WATERFALL,
                    TextUtils.join(",", waterfall));
        }
        return changed;
    }

    /*
     * Interrupts from the ad subsystems about whether ads
     * are enabled.
     */
    public void onAdsChanged(AdManager adManager) {
        boolean paused = !adManager.isAdsEnabled();
        // Only a transition calls pause or resume, so a repeated callback with the same enabled
        // state sends no notice.
        if (paused != pausedForAds) {
            if (paused) {
                pauseForAds();
            } else {
                resumeForAds();
            }
        }
    }

    // State change functions

    private void pauseForAds() {
        pausedForAds = true;
        listeners.notifyAdReady();
    }

    private void resumeForAds() {
        pausedForAds = false;
        listeners.notifyAdReady();
    }

    // Utils & Internals

    /**
     * Return whether an ad may be shown.
     * This does not take into account whether an ad is
     * currently visible.
     */
    private boolean canShow() {
        // All four conditions must hold; isWithinFrequencyCap is evaluated last, only when the
        // others pass, and can reset the request window as a side effect.
        return !adsDisabled && !pausedForAds && screenLarge && isWithinFrequencyCap();
    }

    private boolean isWithinFrequencyCap() {
        final long now = clock.getCount();
        // A new getCount() value starts a new window: requestCount drops to 0 before the cap is
        // tested, so the cap limits requests per getCount() value rather than in total.
        if (windowStart != now) {
            windowStart = now;
            requestCount = 0;
        }
        return (frequencyCap == -1) || (requestCount < frequencyCap);
    }

    private void checkScreenSize(DisplayMetrics m) {
        // Converts pixels to density-independent units and tests the shorter side against 320 and
        // the longer against 592, so rotation does not change the result. Example: 1080x1920 at
        // density 3.0 gives 360x640, large in either orientation; 720x1280 at density 2.5 gives
        // 288x512, too small.
        final float width = m.widthPixels / m.density;
        final float height = m.heightPixels / m.density;

        if (width < height) {
            screenLarge = (width >= 320) && (height >= 592);
        } else {
            screenLarge = (height >= 320) && (width >= 592);
        }

        if (!screenLarge) {
            // checkScreenSize is called only from the constructor, so screenLarge and this event
            // are settled once for the tracker's lifetime.
            events.trackEvent(NativeAdListener.AdEvent.AdDisabledScreenTooSmall);
        }
    }

    /*
     * Getters for state visible to tests. These should all be semantically equivalent to
     * the private variables they refer to.
     */

    @Unguarded
    protected boolean isScreenLarge() {
        return screenLarge;
    }

    @Unguarded
    protected int getFrequencyCap() {
        return frequencyCap;
    }

    /*
     * Listener notification
     */

    @Unguarded
    public static class ListenerSet extends SnapshotListenerSet.ListSnapshot<AdStatusListener> {


        public ListenerSet() {
            // notifyAdReady iterates over a snapshot, so listeners may add or remove listeners
            // during the callback.
            super(false);
        }

        public void notifyAdReady() {
            // The snapshot is released in finally, so it is handed back even when a listener
            // throws partway through the loop.
            final List<AdStatusListener> listeners = acquireSnapshot();
            try {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdReady();
                }
            } finally {
                releaseSnapshot(listeners);
            }
        }

        public void notifyUnavailable() {
            final List<AdStatusListener> listeners = acquireSnapshot();
            try {
                for (int i = 0; i < listeners.size(); ++i) {
                    listeners.get(i).onAdUnavailable();
                }
            } finally {
                releaseSnapshot(listeners);
            }
        }

    }

    /**
     * Convenience helper class to implement the needed listeners to hook
     * the ad tracker up to the native ad controller.
     */
    public static class ConfigListener implements Listener<ConfigProvider>, AdManager.AdListener2,
            StageObserver {

        private final AdAvailabilityTracker tracker;
        private AdManager adManager;

        public ConfigListener(AdAvailabilityTracker tracker) {
            this.tracker = tracker;
        }

        public void attach(SpeedTestController controller, AdManager adManager,
                ConfigProvider configProvider) {
            controller.addObserver(this);
            // adManager is stored before registering, so onChanged can read it both as a callback
            // and in the direct call below, which copies the ad manager's present enabled state
            // into the tracker without waiting for a change event.
            this.adManager = adManager;
            adManager.addListener(this);
            configProvider.addConfigListener(this);
            onChanged();
        }

        /*
         * Config listener callback.
         */

        @Override
        public void onEvent(ConfigProvider configProvider) {
            tracker.applySettings(configProvider.getClientSettings());
        }

        @Override
        public void onChanged() { // Ad Manager, whether the user wants ads
            tracker.onAdsChanged(adManager);
        }

        @Override
        public void onConfig(TestSessionConfig testSessionConfig) {
            tracker.recordImpression();
        }

        @Override
        public void onStageStart(Stage stage) {
        }

        @Override
        public void onError(TestError error) {
        }

        @Override
        public void onStageResult(Stage stage, Reading reading) {
        }

        @Override
        public void onStageComplete(Stage stage, Reading reading) {
            // Every completed stage is passed on; the tracker acts only on Download.
            tracker.onTestPhaseChanged(stage);
        }

        @Override
        public void onStart2() {
        }

        @Override
        public void onFinish() {
            // The end of a run is when a still-loading ad gets reported as late.
            tracker.notifyUnavailable();
        }

        @Override
        public void onSuiteComplete() {

        }

        @Override
        public void onStop() {

        }

    }

}
