/*
 * Chooses between a do-nothing ad backend and an SDK-backed one, and swaps them as its inputs
 * change. The inputs are the API level, premium status, SDK readiness, received config, the
 * ads-enabled setting and the attached activity; every change to them calls updateImpl. When the
 * answer or the bound activity changes, updateImpl releases the current backend and installs a new
 * one bound to the current activity. start must be called to register with the test loader,
 * purchase manager and config store. Until the loader fires onStart2 and config arrives, ads stay
 * on the no-op backend, and loadAd forwards to whichever backend is installed.
 */
package com.dranenor.speedtest.ads;

import android.app.Activity;
import android.webkit.ValueCallback;

import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Listener;
import com.dranenor.framework.Unguarded;
import com.dranenor.error.TestError;
import com.dranenor.speedtest.purchase.PurchaseListener;
import com.dranenor.speedtest.purchase.PurchaseManager;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.StageObserver;
import com.dranenor.speedtestengine.config.ClientSettings;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.speedtestengine.config.TestSessionConfig;

/**
 *
 * The ad controller is the glue between the various system events and the
 * Monet SDK.
 *
 * This includes managing:
 *
 * - SDK initialization and de-initialization
 * - Attaching and detaching activities
 * - State tracking by observing client settings, stage status, and in-app purchases
 *
 */
public class AdController implements Listener<ConfigProvider>, PurchaseListener
{
    private final SpeedTestController loader;
    private final PurchaseManager purchaseManager;
    private final ConfigProvider configStore;

    /**
     * Inputs to isAdsUnavailable. sdkReady, configReceived and adsAllowed start false, so ads stay
     * off until the loader and the config store report in.
     */
    private boolean sdkReady = false;
    private boolean configReceived = false;
    private boolean adsAllowed = false;
    private boolean purchased = false;

    /**
     * The activity the installed backend was attached to, captured by installImpl.
     * isCurrentActivity compares it with currentActivity to decide whether the SDK backend must be
     * rebuilt.
     */
    private Activity implActivity = null;
    /**
     * The last activity passed to attachActivity, or null after that same activity is detached.
     */
    private Activity currentActivity;
    private AdImpl impl;
    /**
     * True while the installed backend is a NoOpAdImpl. installImpl keeps it in step with impl.
     */
    private boolean defaultImpl = true;

    /**
     * Only onStart2 reacts, by marking the SDK ready; the other callbacks are empty.
     */
    private final StageObserver listener = new StageObserver() {
        @Override
        public void onStageStart(Stage stage) {
        }

        @Override
        public void onStageComplete(Stage stage, Reading reading) {
        }

        @Override
        public void onSuiteComplete() {
        }

        @Override
        public void onStageResult(Stage stage, Reading result) {
        }

        @Override
        public void onConfig(TestSessionConfig config) {
        }

        @Override
        public void onStart2() {
            onSdkReady();
        }

        @Override
        public void onStop() {
        }

        @Override
        public void onFinish() {
        }

        @Override
        public void onError(TestError error) {
        }

    };

    public AdController(SpeedTestController loader, PurchaseManager purchaseManager,
                        ConfigProvider configStore)
    {
        this.loader = loader;
        this.purchaseManager = purchaseManager;
        this.configStore = configStore;

        // Installs the no-op backend with a null activity, so loadAd has a backend to call even
        // before start.
        impl = createDefaultImpl();
        installImpl(impl);
    }

    @Override
    public void onStateChanged()
    {
        // Premium status is re-read on every purchase change. A purchase makes ads unavailable and
        // swaps back to the no-op backend.
        purchased = purchaseManager.isPremium();
        updateImpl();
    }

    @Override
    public void onEvent(ConfigProvider configProvider) {
        ClientSettings settings = configProvider.getClientSettings();
        configReceived = true;
        // A non-null setting wins: getMonetEnabled() returning false sets adsAllowed to false, and
        // the updateImpl below falls back to the no-op backend.
        if (settings != null && (settings.getMonetEnabled() != null)) {
            adsAllowed = settings.getMonetEnabled();
        }
        else {
            // Without a setting, ads are allowed.
            adsAllowed = true;
        }
        updateImpl();
    }

    /**
     * Registers with all three sources, then reads premium status at once rather than waiting for
     * the first purchase callback.
     */
    public void start() {
        loader.addObserver(listener);
        purchaseManager.addListener(this);
        configStore.addConfigListener(this);
        onStateChanged(); // To load initial state
    }

    public void loadAd(PublisherAdView adView, PublisherAdRequest request,
                       int retryCount, ValueCallback<PublisherAdRequest> callback)
    {
        impl.loadAd(adView, request, retryCount, callback);
    }

    /**
     * Only records the activity and releases nothing itself. updateImpl rebinds the SDK backend to
     * this activity when ads are available.
     */
    public void attachActivity(Activity activity)
    {
        currentActivity = activity;
        updateImpl();
    }

    public void detachActivity(Activity activity)
    {
        // This is a reference check, so a stop from an older activity that arrives after a newer
        // one started leaves the newer one attached.
        if (currentActivity == activity) {
            currentActivity = null;
            updateImpl();
        }
    }

    /**
     * Example: ads are available and the SDK backend is bound to activity A when activity B
     * attaches. isCurrentActivity(B) is false, so the A backend is released and a fresh SDK
     * backend bound to B is installed. If ads become unavailable while the no-op backend is
     * already in place, nothing is swapped.
     */
    private void updateImpl()
    {
        if (isAdsUnavailable()) {
            if (!defaultImpl) {
                swapImpl(createDefaultImpl());
            }
        }
        else {
            if (!isCurrentActivity(currentActivity)) {
                swapImpl(createSdkImpl());
            }
        }
    }

    /**
     * True only when an SDK backend is installed and bound to exactly this activity.
     */
    private boolean isCurrentActivity(Activity activity) {
        return !defaultImpl && implActivity == activity;
    }

    private void swapImpl(AdImpl newImpl)
    {
        impl.release(); // Releases the current implementation before replacing it
        installImpl(newImpl);
    }

    private void installImpl(AdImpl newImpl)
    {
        // The activity is captured at install time; later isCurrentActivity checks compare against
        // this value.
        implActivity = currentActivity;
        defaultImpl = newImpl instanceof NoOpAdImpl;
        impl = newImpl;
        impl.attachActivity(implActivity);
    }

    private boolean isAdsUnavailable()
    {
        // Any one condition keeps ads off. The null-activity check means the SDK backend is only
        // built when there is an activity to attach.
        return AndroidVersion.getSdkVersion() < 15 // Ads require API level 15 or higher
               || purchased
               || !sdkReady
               || !configReceived
               || !adsAllowed
               || currentActivity == null;

    }

    @Unguarded
    protected AdImpl getImpl()
    {
        return impl;
    }

    /**
     * Called from the stage observer's onStart2.
     */
    protected void onSdkReady()
    {
        sdkReady = true;
        updateImpl();
    }

    @Unguarded
    protected NoOpAdImpl createDefaultImpl() {
        return new NoOpAdImpl();
    }

    @Unguarded
    protected MonetAdImpl createSdkImpl() {
        return new MonetAdImpl();
    }

    /**
     * True once no activity is tracked and the installed backend was attached with none.
     */
    @Unguarded
    protected boolean isIdle() {
        return implActivity == null && currentActivity == null;
    }

    @Unguarded
    protected StageObserver getListener()
    {
        return listener;
    }
}
