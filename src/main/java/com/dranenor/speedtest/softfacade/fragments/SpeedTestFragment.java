/*
 * Drives the speed test screen by reading the current test phase, percentages and results from a
 * shared presenter and redrawing every view to match. The presenter calls back into this fragment
 * as the test moves through its phases, only between onResume and onPause or hideResults, and each
 * callback ends in applyPhase. applyPhase first hides the shared views and then turns on what that
 * phase needs. Lifecycle events are passed through an ActivityListenerGroup to the login button
 * controller, the banner ad presenter and a native ad handler that sends ad changes back here.
 * Each phase's entrance animations run once per visit, tracked by a pending flag stored on each
 * TestPhase constant.
 */
package com.dranenor.speedtest.softfacade.fragments;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.dranenor.framework.ActivityListenerGroup;
import com.dranenor.framework.LifecycleFragment;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.ads.AdManager;
import com.dranenor.speedtest.app.ActivityTracker;
import com.dranenor.speedtest.app.AppComponentProvider;
import com.dranenor.speedtest.bannerad.BannerAdPresenter;
import com.dranenor.speedtest.nativead.NativeAdManager;
import com.dranenor.speedtest.nativead.NativeAdViewHolder;
import com.dranenor.speedtest.purchase.PurchaseManager;
import com.dranenor.speedtest.softfacade.MainActivity;
import com.dranenor.speedtest.softfacade.SpeedTestPresenter;
import com.dranenor.speedtest.softfacade.EasterEggTouchListener;
import com.dranenor.speedtest.softfacade.gauge.GaugeView;
import com.dranenor.speedtest.softfacade.manage.EasterEggManager;
import com.dranenor.speedtest.softfacade.style.AbstractSpeedTestFragment;
import com.dranenor.speedtest.softfacade.util.ProgressAnimation;
import com.dranenor.speedtest.softfacade.view.ButtonPanelView2;
import com.dranenor.speedtest.softfacade.view.SpeedGraphView;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.ui.IntegerFormatter;
import com.dranenor.speedtest.ui.LoginButtonController;
import com.dranenor.speedtest.ui.SpeedFormatter;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestengine.DefaultSettings;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.speedtestengine.TraceRouteManager;

import org.zwanoo.android.speedtesu.R;

import java.util.EnumSet;
import java.util.List;

/**
 * Implements the presenter callback, application listener and ad change listener. The first two
 * are registered in onResume and cleared in onPause. FragmentLifecycleHandler sets the ad listener
 * between its start and pause.
 */
public class SpeedTestFragment extends AbstractSpeedTestFragment
        implements SpeedTestApplication.Listener,
        NativeAdManager.AdChangeListener, SpeedTestPresenter.PresenterCallback {
    /**
     * Fade-out length in milliseconds; hideResults multiplies it by 1, so its fade lasts 200 ms.
     */
    private static final int BAR_TRANSITION_TIME = 200;
    /**
     * Shared presenter obtained from the application in onAttach; it owns the current TestPhase,
     * the download and upload percentages and the stored results that every render reads.
     */
    private SpeedTestPresenter testController;
    /**
     * Turns bandwidth values into text and unit labels; built from the activity's resources in
     * onAttach.
     */
    private SpeedFormatter textFormatter;
    /**
     * Gets the activity and a keep-screen-on request in onResume and releases the activity in
     * onPause.
     */
    private ActivityTracker activityTracker;
    /**
     * Singleton EasterEggManager given the activity in onCreate; it is passed to the gauge touch
     * listener, and its frames are reset on every Latency render.
     */
    private EasterEggManager speedTestManager;
    /**
     * Passes create, start, resume, pause, stop, finish and destroy to the registered listeners:
     * the login button controller, the banner ad presenter and FragmentLifecycleHandler. A
     * listener must be added before a dispatch call to receive it.
     */
    private ActivityListenerGroup lifecycleManager;
    /**
     * Native ad holder taken from the host MainActivity in onActivityCreated and set to null in
     * onDestroy; applyPhase dereferences it, so no render may happen before onActivityCreated.
     */
    private NativeAdViewHolder resultAd;
    private AnalyticsTracker analyticsTracker;
    private LoginButtonController speedUiController;
    /**
     * Read on each render for its PREPARING state, purchase support and premium status, which
     * decide the button panel mode.
     */
    private PurchaseManager purchaseManager;
    /**
     * Decides whether ads are enabled; when they are not, adVisible is false and the result ad
     * stays hidden.
     */
    private AdManager adManager;
    /**
     * Touch listener attached to gaugeLayout in onCreateView; applyPhase passes it every phase it
     * renders.
     */
    private EasterEggTouchListener testHandler;
    /**
     * Formats latency milliseconds for the ping result.
     */
    private IntegerFormatter integerFo;
    /**
     * Test runner from the application; prepare() and start() are posted to it, and its speed unit
     * is read on every speed update, so a unit change shows on the next draw.
     */
    private SpeedTestController engine;
    /**
     * Set by hideResults and cleared in onStart; while true, the download and upload progress
     * callbacks draw nothing.
     */
    private boolean isStopping;
    // The pane under the gauge holding the result ad and buttons; shown only in Result
    private View resultLayout;
    /**
     * Blink animation for the ping label, made once per fragment instance; applyPhase attaches it
     * on every Latency render but starts it only on the first.
     */
    private final Animation pingAnimation = createBlinkAnimation();

    /**
     * Runs before onCreate, so the presenter, formatters and managers are ready for every later
     * callback; the casts require the application to be a SpeedTestApplication.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        testController = ((SpeedTestApplication) activity.getApplication()).getSoftFacade();
        activityTracker = ((SpeedTestApplication) activity.getApplication()).getAppModule();
        textFormatter = new SpeedFormatter(activity.getResources());
        integerFo = new IntegerFormatter();
        purchaseManager = SpeedTestApplication.getAppOf(activity).getPurchaseManager();
        adManager = SpeedTestApplication.getAppOf(activity).getAdProvider();
    }

    /**
     * The listener group must exist before initUiController and onStartTest, since both add
     * listeners to it. onStartTest here only builds and registers the banner presenter; it does
     * not start a test.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragmentSlot1(this);
        Log.d("SpeedTestDebug", "TestFragment:onCreate");
        speedTestManager = EasterEggManager.getInstance();
        speedTestManager.setContext(getActivity());
        engine = SpeedTestApplication.instance.getTestRunner();
        lifecycleManager = new ActivityListenerGroup();
        analyticsTracker = SpeedTestApplication.getAppOf(getActivity()).getAnalyticsSink();
        initUiController();
        onStartTest();
        TraceRouteManager.logAbandonedRoute(new DefaultSettings());
    }

    /**
     * Clears the presenter callback first, so no phase changes arrive while the screen fades; this
     * happens before the early return, so even an unstarted fragment stops listening. When
     * started, the gauge is hidden, isStopping blocks progress drawing until the next onStart, and
     * the main layout fades out.
     */
    @Override
    public void hideResults() {
        testController.setCallback(null);

        if (!isStarted()) {
            return;
        }
        // Phases before any speed is drawn only hide the gauge; later phases reset it first.
        TestPhase phase = testController.getPhase();
        if (phase == TestPhase.LocatingClosestServer
                || phase == TestPhase.Error
                || phase == TestPhase.BeginTestButton
                || phase == TestPhase.Latency
                || phase == TestPhase.BeforeDownload) {

            gaugeView.hide();
        } else {
            gaugeView.reset();
        }
        gaugeView.hide();
        isStopping = true;

        // Fades from alpha 1 to 0; startNow runs it once it is attached to mainLayout.
        AlphaAnimation animation = new AlphaAnimation(1, 0);
        animation.setDuration(BAR_TRANSITION_TIME * 1);
        hideWithAnimation(animation, mainLayout);

        animation.startNow();
    }

    /**
     * Makes the view INVISIBLE at once, requests a layout pass and attaches the animation without
     * starting it; hideResults calls startNow afterwards.
     */
    public static void hideWithAnimation(Animation animation, View view) {

        view.setVisibility(View.INVISIBLE);
        view.requestLayout();
        view.setAnimation(animation);
    }

    /**
     * Counterpart of hideWithAnimation that makes the view VISIBLE; the caller must start the
     * animation.
     */
    public static void showWithAnimation(Animation animation, View view) {

        view.setVisibility(View.VISIBLE);
        view.requestLayout();
        view.setAnimation(animation);
    }

    /**
     * Undoes onResume. The presenter callback, the application listener and the tracked activity
     * are cleared before listeners get pause, so no phase change reaches a paused screen.
     */
    @Override
    public void onPause() {
        super.onPause();
        testController.setCallback(null);
        activityTracker.clearActivity(getActivity());
        SpeedTestApplication.getAppOf(getActivity()).registerListener(null);
        lifecycleManager.dispatchPause();
        Log.d("SpeedTestDebug", "TestFragment:onPause");
    }

    /**
     * Passes stop on, which makes FragmentLifecycleHandler drop its activity reference.
     */
    @Override
    public void onStop() {
        super.onStop();
        lifecycleManager.dispatchStop();
        Log.d("SpeedTestDebug", "TestFragment:onStop");
        Log.d("SpeedTestDebug", "TestFragment:onStop:gaugeView:visibility=" + gaugeView.getVisibility());
    }

    /**
     * Listeners get finish before the superclass tears down the view.
     */
    @Override
    public void onDestroyView() {
        lifecycleManager.dispatchFinish();
        super.onDestroyView();
        Log.d("SpeedTestDebug", "TestFragment:onDestroyView");
    }

    /**
     * Listeners get destroy, so FragmentLifecycleHandler unbinds the native ad view before
     * resultAd is dropped. The login button controller is removed only after it too has received
     * destroy.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        lifecycleManager.dispatchDestroy();
        resultAd = null;
        lifecycleManager.removeListener(speedUiController);
        Log.d("SpeedTestDebug", "TestFragment:onDestroy");
    }

    /**
     * mainLayout, buttonPanel, gaugeView and the other views used here are superclass fields read
     * only after super.onCreateView; this method returns mainLayout rather than the superclass
     * result.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        Log.d("SpeedTestDebug", "TestFragment: onCreateView");
        // Must run after super.onCreateView, since it searches mainLayout.
        resultLayout = mainLayout.findViewById(R.id.belowHudPane);

        this.buttonPanel.setListener(new ButtonPanelView2.ButtonPanelListener() {
            @Override
            public void onRestart() {
                // Taps before the fragment is started are ignored. Otherwise the tap is logged
                // with the current speed unit, the gauge is hidden, and the charts are cleared
                // before a new run is posted.
                if (isStarted()) {
                    analyticsTracker.trackEvent(AnalyticsTracker.Event.TAP_TEST_AGAIN,
                            AnalyticsTracker.AttributeMapFactory.buildAttributeMap(AnalyticsTracker.Attribute.DISPLAY_SPEED,
                                    SpeedTestApplication.instance.getSpeedUnit()));
                    gaugeView.hide();
                    resetGauges();
                }
            }

            @Override
            public void onPurchase() {
                purchaseManager.startPurchase(getActivity());
                analyticsTracker.trackEvent(AnalyticsTracker.Event.TAP_REMOVE_ADS);
            }
        });

        // Gets the gauge views, the easter egg manager and analytics; it learns the current phase
        // from applyPhase through setState.
        testHandler = new EasterEggTouchListener(getActivity(), gaugeView, placeholderLayout, this.speedTestManager, this.analyticsTracker);
        gaugeLayout.setOnTouchListener(testHandler);
        hostingTextSetup();
        return mainLayout;
    }

    /**
     * The hosting text starts empty; startHostingAnimation fills it once a server is selected.
     */
    private void hostingTextSetup() {
        hostingText.setText("");
    }

    /**
     * Landscape is the wide layout.
     */
    private boolean isWideLayout() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Builds the login button controller from app state and the presenter and subscribes it to
     * lifecycle events; lifecycleManager must already exist.
     */
    private void initUiController() {
        speedUiController = new LoginButtonController(
                SpeedTestApplication.getAppOf(getActivity()).getAppState(),
                testController);
        lifecycleManager.addListener(speedUiController);
    }

    /**
     * Restores the screen when the fragment becomes visible, possibly mid-test. A transitional
     * phase is drawn as the phase it leads into, e.g. BeforeUpload as Upload, and Error falls back
     * to LocatingClosestServer. The mapping is used only for drawing; the presenter's phase is
     * unchanged.
     */
    @Override
    public void onStart() {
        super.onStart();
        // Turns progress drawing back on after hideResults switched it off.
        isStopping = false;
        // Picks up a speed unit that may have changed while the screen was stopped, before any
        // text is formatted.
        engine.updateSpeedUnit();
        TestPhase phase = testController.getPhase();

        if (phase == TestPhase.BeforeDownload) {
            phase = TestPhase.Download;
        } else if (phase == TestPhase.BeforeUpload) {
            phase = TestPhase.Upload;
        } else if (phase == TestPhase.BeforeResult) {
            phase = TestPhase.Result;
        } else if (phase == TestPhase.Error) {
            phase = TestPhase.LocatingClosestServer;
        }

        applyPhase(phase);
        // Both progress rows are restored without animation from the presenter's stored
        // percentages.
        setProgressLayout(uploadProgress, testController.getUploadPercent(), false);
        setProgressLayout(downloadProgress, testController.getDownloadPercent(), false);

        // The bar follows the active transfer: the download percent with the download flag set,
        // the upload percent without it, and -1 when no transfer runs. The last argument is false,
        // so the restore is not animated; only the live progress callbacks pass true.
        if (phase == TestPhase.Download) {
            setProgressBarPosition(testController.getDownloadPercent(), true, false);
        } else if (phase == TestPhase.Upload) {
            setProgressBarPosition(testController.getUploadPercent(), false, false);
        } else {
            setProgressBarPosition(-1, false, false);
        }
        lifecycleManager.dispatchStart();
    }

    /**
     * Reconnects to the presenter and application and redraws. Location updates always start on
     * the application handler. engine.prepare() is posted only when the presenter is in Error or
     * None, so a resume mid-test does not prepare again. The gauge runs and the charts are rebuilt
     * only in Download, Upload and Result.
     */
    @Override
    public void onResume() {
        super.onResume();
        analyticsTracker.trackEvent(AnalyticsTracker.Event.OPEN_SCREEN,
                AnalyticsTracker.AttributeMapFactory.buildAttributeMap(AnalyticsTracker.Attribute.SCREEN_NAME,
                        AnalyticsTracker.Screen.SPEED_TEST.toString()));
        Log.d("SpeedTestDebug", "TestFragment:onResume");
        testController.setCallback(this);
        activityTracker.setActivity(getActivity());
        activityTracker.setKeepOnRequested(true);

        SpeedTestApplication.getAppOf(getActivity()).registerListener(this);
        SpeedTestApplication.getHandler().post(new Runnable() {
            public void run() {
                NetworkLocationManager.getInstance().startLocationUpdates();
            }
        });

        TestPhase phase = testController.getPhase();
        if (phase == TestPhase.Error || phase == TestPhase.None) {
            SpeedTestApplication.getHandler().post(new Runnable() {
                public void run() {
                    engine.prepare();
                }
            });
        }

        if (phase == TestPhase.Download
                || phase == TestPhase.Upload
                || phase == TestPhase.Result) {
            gaugeView.start();
            plotHistory();
        } else {
            gaugeView.hide();
        }
        // Draws the presenter's actual phase, which may differ from the mapped phase onStart drew.
        onDone();
        lifecycleManager.dispatchResume();
    }

    /**
     * Clears both charts, then posts engine.start() to the application handler with a 10 ms delay,
     * so it runs later on that handler rather than inside this call.
     */
    private void resetGauges() {
        downloadChart.reset();
        uploadChart.reset();

        SpeedTestApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                engine.start();
            }
        }, 10);
    }

    /**
     * Presenter callback that shows the start button phase.
     */
    @Override
    public void createInfoLayout() {
        applyPhase(TestPhase.BeginTestButton);
    }

    /**
     * Runs ProgressAnimation on the speedometer from 0 to 1.
     */
    @Override
    public void onPrepareTest() {
        ProgressAnimation.startAnimation(speedometer, 0, 1);
    }

    /**
     * Draws BeforeDownload, aims the gauge value at the angle for zero speed, and pauses the gauge
     * until createProgressLayout or onPreparingResult resumes it.
     */
    @Override
    public void createGaugeLayout() {
        applyPhase(TestPhase.BeforeDownload);
        gaugeValues.setTarget(GaugeView.speedToAngle(0));
        gaugeView.pause();
    }

    /**
     * Presenter callback that enters Download; cycleHostingText enters Upload the same way.
     */
    @Override
    public void createPlaceholderLayout() {
        applyPhase(TestPhase.Download);
    }

    @Override
    public void createProgressLayout() {
        applyPhase(TestPhase.BeforeUpload);
        gaugeView.resume();
    }

    @Override
    public void cycleHostingText() {
        applyPhase(TestPhase.Upload);
    }

    @Override
    public void onPreparingResult() {
        applyPhase(TestPhase.BeforeResult);
        gaugeView.resume();
    }

    @Override
    public void onResultReady() {
        applyPhase(TestPhase.Result);
    }

    /**
     * The gauge is hidden here because the Error case in applyPhase does not touch gaugeView.
     */
    @Override
    public void onTestError() {
        gaugeView.hide();
        applyPhase(TestPhase.Error);
    }

    /**
     * The hosting animation starts before the Latency render; applyPhase also starts it for
     * Latency.
     */
    @Override
    public void onLatencyStart() {
        startHostingAnimation();
        applyPhase(TestPhase.Latency);
    }

    @Override
    public void onRestart() {
    }

    /**
     * Draws one live download reading unless hideResults has stopped the screen. It updates the
     * progress bar, the large speed text in the engine's current unit, the needle angle and a new
     * chart sample.
     */
    @Override
    public void onDownloadProgress(Stage stage, Reading reading) {
        if (!isStopping) {
            SpeedUnit speedUnit = engine.getSpeedUnit();
            setProgressBarPosition(testController.getDownloadPercent(), true, true);
            speedValueText.setText(textFormatter.formatSpeed(reading.getBandwidth(), speedUnit));
            speedUnitText.setText(textFormatter.unitLabel(speedUnit));
            gaugeView.setProgress(GaugeView.speedToAngle(reading.getBandwidth()));
            setProgressLayout(downloadProgress, testController.getDownloadPercent(), true);
            downloadChart.addSample((int) reading.getBandwidth(), reading.getPercent());
            downloadChart.invalidate();
        }
    }

    /**
     * Same drawing as onDownloadProgress for upload, with the download flag false and the upload
     * row and chart.
     */
    @Override
    public void onUploadProgress(Stage stage, Reading reading) {
        if (!isStopping) {
            SpeedUnit speedUnit = engine.getSpeedUnit();
            setProgressBarPosition(testController.getUploadPercent(), false, true);
            speedValueText.setText(textFormatter.formatSpeed(reading.getBandwidth(), speedUnit));
            speedUnitText.setText(textFormatter.unitLabel(speedUnit));
            gaugeView.setProgress(GaugeView.speedToAngle(reading.getBandwidth()));
            setProgressLayout(uploadProgress, testController.getUploadPercent(), true);
            uploadChart.addSample((int) reading.getBandwidth(), reading.getPercent());
            uploadChart.invalidate();
        }
    }

    /**
     * These three update one result label each from the presenter's selected reading, without a
     * full applyPhase.
     */
    @Override
    public void showLatencyResult() {
        updateLatencyText();
    }

    @Override
    public void showDownloadResult() {
        updateDownloadText();
    }

    @Override
    public void showUploadResult() {
        updateUploadText();
    }


    /**
     * State changes and native ad changes both redraw the current phase, because the button mode
     * and ad visibility depend on them.
     */
    @Override
    public void onStateChanged() {
        onDone();
    }

    @Override
    public void onAdChanged() {
        onDone();
    }

    /**
     * After the superclass idle layout, clears the charts and posts a new run just as resetGauges
     * does.
     */
    @Override
    protected void showIdleLayout() {
        super.showIdleLayout();

        resetGauges();
    }

    /**
     * Sets progressVisible, which is always false in landscape. In portrait it is true for every
     * phase except None, LocatingClosestServer, BeginTestButton, Error and Result. For example,
     * Upload in portrait gives true and Result in portrait gives false.
     */
    private void updateShowingGauge(TestPhase phase) {
        if (isWideLayout()) {
            progressVisible = false;
        } else {
            progressVisible = phase != TestPhase.None
                    && phase != TestPhase.LocatingClosestServer
                    && phase != TestPhase.BeginTestButton
                    && phase != TestPhase.Error
                    && phase != TestPhase.Result;
        }
    }

    /**
     * Sets adVisible, which is false whenever ads are disabled. With ads on it is true in the test
     * phases, and in Result only in portrait with no native ad loaded; Result in portrait with an
     * ad gives false. resultAd.hasAd() is reached only for Result in portrait.
     */
    private void updateShowingShareButton(TestPhase phase) {
        if (!adManager.isAdsEnabled()) {
            adVisible = false;
        } else {
            adVisible = phase != TestPhase.None
                    && phase != TestPhase.LocatingClosestServer
                    && phase != TestPhase.BeginTestButton
                    && phase != TestPhase.Error
                    && (phase != TestPhase.Result || !isWideLayout())
                    && (phase != TestPhase.Result || !resultAd.hasAd());
        }
    }

    /**
     * Attaches fadeInAnimation to the panel without starting it; the first Result render starts
     * that animation.
     */
    @Override
    protected void showButtonPanel() {
        super.showButtonPanel();
        buttonPanel.setAnimation(fadeInAnimation);
    }

    /**
     * The host must be a MainActivity, which supplies the native ad holder and loader. The ad
     * handler is added before dispatchCreate, so it and the listeners added in onCreate all
     * receive the activity.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        this.resultAd = ((MainActivity) getActivity()).getNativeAdView();
        lifecycleManager.addListener(new FragmentLifecycleHandler(this,
                ((MainActivity) getActivity()).getNativeAds(), resultAd));
        lifecycleManager.dispatchCreate(getActivity());
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Central renderer. It first hides or resets every view the phases share, then turns on only
     * what the given phase needs. Because every call starts from that reset, it can run repeatedly
     * for the same phase, which happens on each state or ad change via onDone(). It does nothing
     * when isStarted() is false, so the phase callbacks may arrive while the view is not ready.
     */
    protected void applyPhase(TestPhase phase) {
        if (!isStarted()) {
            return;
        }
        Log.d("SpeedTestDebug", phase.name());

        // Visibility flags and the button mode are computed before any view is touched; the panel
        // starts hidden, and only Result may show it again.
        updateShowingShareButton(phase);
        updateCompactFlag();
        updateButtonMode(adManager, purchaseManager, buttonPanel);
        hideButtonPanel();

        resultLayout.setVisibility(View.INVISIBLE);
        progressLayout.setVisibility(View.GONE);

        closestServerText.setVisibility(View.INVISIBLE);
        closestServerText.clearAnimation();

        startButtonLayout.setVisibility(View.GONE);

        speedometer.setVisibility(View.GONE);

        pingTestText.setVisibility(View.INVISIBLE);
        pingTestText.clearAnimation();

        gaugeLayout.setVisibility(View.GONE);
        infoLayout.setVisibility(View.GONE);

        pingSpeed.setVisibility(View.INVISIBLE);
        pingSpeed.clearAnimation();

        downloadSpeed.setVisibility(View.INVISIBLE);
        downloadSpeed.clearAnimation();

        downloadProgress.setVisibility(View.INVISIBLE);

        uploadSpeed.setVisibility(View.INVISIBLE);
        uploadSpeed.clearAnimation();

        uploadProgress.setVisibility(View.INVISIBLE);

        speedValueText.setVisibility(View.INVISIBLE);
        speedUnitText.setVisibility(View.INVISIBLE);

        // progressVisible is recomputed after the resets. Each stage icon is left as it was only
        // in the transition phase after its stage, e.g. pingIcon in BeforeDownload, so its last
        // image and animation carry over.
        updateShowingGauge(phase);
        if (phase != TestPhase.BeforeDownload) {
            pingIcon.setVisibility(View.INVISIBLE);
            pingIcon.clearAnimation();
        }
        if (phase != TestPhase.BeforeUpload) {
            downloadIcon.setVisibility(View.INVISIBLE);
            downloadIcon.clearAnimation();
        }
        if (phase != TestPhase.BeforeResult) {
            uploadIcon.setVisibility(View.INVISIBLE);
            uploadIcon.clearAnimation();
        }

        // The native ad is hidden in every phase but Result, which decides on its own.
        if (phase != TestPhase.Result) {
            resultAd.hide();
        }

        if (phase == TestPhase.None
                || phase == TestPhase.LocatingClosestServer
                || phase == TestPhase.BeginTestButton
                || phase == TestPhase.Error) {
        } else if (phase == TestPhase.Result) {
        } else {
        }

        // Keeps the gauge touch listener in step with the phase being drawn.
        testHandler.setState(phase);

        if (purchaseManager.getState() == PurchaseManager.PurchaseState.PREPARING) {
            progressBar.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
        }

        // Each case turns on its views. A case's pending check runs its one-time entrance work,
        // then resetPhaseFlags marks the other phases pending and the case clears its own flag.
        // Later renders of the same phase, e.g. from onDone, therefore skip the animation.
        switch (phase) {
            // Shows the communication error text with the glow animation.
            case Error:
                closestServerText.setText(R.string.network_communication_issues);
                closestServerText.setVisibility(View.VISIBLE);
                closestServerText.setAnimation(glowAnimation);
                glowAnimation.start();

                if (TestPhase.Error.isPending()) {
                    resetPhaseFlags();
                    TestPhase.Error.setPending(false);
                }
                break;
            case LocatingClosestServer:
                closestServerText.setText(R.string.locating_closest_server);
                closestServerText.setVisibility(View.VISIBLE);
                closestServerText.setAnimation(glowAnimation);
                glowAnimation.start();

                if (TestPhase.LocatingClosestServer.isPending()) {
                    resetPhaseFlags();
                    TestPhase.LocatingClosestServer.setPending(false);
                }
                break;
            // resetPhaseFlags runs unconditionally here, so after this case every phase it covers
            // is pending except this one, whose flag the check below clears. All flags start false
            // and elsewhere it runs only for an already pending phase, so this case is the only
            // path that first sets any flag.
            case BeginTestButton:

                startButtonLayout.setVisibility(View.VISIBLE);

                resetPhaseFlags();

                if (TestPhase.BeginTestButton.isPending()) {
                    resetPhaseFlags();
                    TestPhase.BeginTestButton.setPending(false);
                }
                break;
            // Starts the test view with the speedometer at zero, a blinking ping label and a
            // pulsing ping icon. compactFlag chooses white stage icons over progress rows; with
            // rows, both are set to -1. Client and server icons are drawn at alpha 128 out of 255.
            case Latency:
                speedTestManager.resetFrames();
                speedometer.setVisibility(View.VISIBLE);
                speedometer.setProgress(0);
                updateLatencyText();

                pingTestText.setVisibility(View.VISIBLE);
                pingTestText.setAnimation(pingAnimation);

                if (TestPhase.Latency.isPending()) {
                    pingAnimation.start();
                    resetPhaseFlags();
                    TestPhase.Latency.setPending(false);
                }

                infoLayout.setVisibility(View.VISIBLE);
                pingIcon.setVisibility(View.VISIBLE);
                pingIcon.setImageResource(R.drawable.ping_ic_ping);
                pingIcon.setAnimation(pulseAnimation);
                pulseAnimation.start();

                if (compactFlag) {
                    downloadIcon.setVisibility(View.VISIBLE);
                    downloadIcon.setImageResource(R.drawable.ping_ic_download_white);
                    uploadIcon.setVisibility(View.VISIBLE);
                    uploadIcon.setImageResource(R.drawable.ping_ic_upload_white);
                } else {
                    downloadProgress.setVisibility(View.VISIBLE);
                    uploadProgress.setVisibility(View.VISIBLE);
                    setProgressLayout(downloadProgress, -1, false);
                    setProgressLayout(uploadProgress, -1, false);
                }
                pingText.setTextColor(GREEN_COLOR);
                downloadText.setTextColor(WHITE_COLOR);
                uploadText.setTextColor(WHITE_COLOR);
                setProgressBarPosition(-1, false, false);
                clientIcon.setAlpha(128);
                serverIcon.setAlpha(128);
                break;
            // Shows the gauge with empty speed text. On the first render the speedometer stays
            // visible only to fade out; on later renders it is hidden at once and old animations
            // are cleared. Client and server icons return to full alpha 255.
            case BeforeDownload:
                updateLatencyText();
                infoLayout.setVisibility(View.VISIBLE);
                gaugeLayout.setVisibility(View.VISIBLE);
                speedValueText.setVisibility(View.VISIBLE);
                speedUnitText.setVisibility(View.VISIBLE);
                speedValueText.setText("");
                speedUnitText.setText("");

                if (TestPhase.BeforeDownload.isPending()) {
                    speedometer.setVisibility(View.VISIBLE);
                    speedometer.setAnimation(fadeOutAnimation);
                    fadeOutAnimation.start();
                    resetPhaseFlags();
                    TestPhase.BeforeDownload.setPending(false);
                } else {

                    speedometer.setVisibility(View.GONE);
                    speedometer.clearAnimation();
                    gaugeLayout.clearAnimation();
                }

                if (compactFlag) {
                    downloadIcon.setVisibility(View.VISIBLE);
                    downloadIcon.setImageResource(R.drawable.ping_ic_download_white);
                    uploadIcon.setVisibility(View.VISIBLE);
                    uploadIcon.setImageResource(R.drawable.ping_ic_upload_white);
                } else {
                    downloadProgress.setVisibility(View.VISIBLE);
                    uploadProgress.setVisibility(View.VISIBLE);
                    setProgressLayout(downloadProgress, -1, false);
                    setProgressLayout(uploadProgress, -1, false);
                }

                setProgressBarPosition(-1, false, false);
                clientIcon.setAlpha(255);
                serverIcon.setAlpha(255);
                break;
            // The needle goes to the presenter's download bandwidth, or to zero when that is -1 or
            // lower. The download row starts at 0 and the upload row at -1.
            case Download:
                updateLatencyText();
                infoLayout.setVisibility(View.VISIBLE);
                gaugeLayout.setVisibility(View.VISIBLE);
                pingText.setTextColor(WHITE_COLOR);
                downloadText.setTextColor(GREEN_COLOR);
                uploadText.setTextColor(WHITE_COLOR);
                if (testController.getDownloadBandwidth() > -1) {
                    gaugeView.setNeedle(GaugeView.speedToAngle(testController.getDownloadBandwidth()));
                } else {
                    gaugeView.setNeedle(GaugeView.speedToAngle(0));
                }


                if (compactFlag) {
                    downloadIcon.setVisibility(View.VISIBLE);
                    downloadIcon.setAnimation(pulseAnimation);
                    downloadIcon.setImageResource(R.drawable.ping_ic_download);
                    pulseAnimation.start();
                    uploadIcon.setVisibility(View.VISIBLE);
                    uploadIcon.setImageResource(R.drawable.ping_ic_upload_white);
                } else {
                    downloadProgress.setVisibility(View.VISIBLE);
                    uploadProgress.setVisibility(View.VISIBLE);
                    setProgressLayout(downloadProgress, 0, false);
                    setProgressLayout(uploadProgress, -1, false);
                }

                pingSpeed.setVisibility(View.VISIBLE);
                pingSpeed.setAnimation(fadeInAnimation);
                speedValueText.setVisibility(View.VISIBLE);
                speedUnitText.setVisibility(View.VISIBLE);

                // The ping result's fade-in is attached on every render but started only on the
                // first.
                if (TestPhase.Download.isPending()) {
                    fadeInAnimation.start();
                    resetPhaseFlags();
                    TestPhase.Download.setPending(false);
                }

                clientIcon.setImageResource(R.drawable.progress_ic_user);
                serverIcon.setImageResource(R.drawable.progress_ic_target_highlighted);
                break;
            // Shows the finished download result and, without compact icons, sets the upload row
            // to -1.
            case BeforeUpload:
                updateLatencyText();

                updateDownloadText();
                infoLayout.setVisibility(View.VISIBLE);
                gaugeLayout.setVisibility(View.VISIBLE);
                if (TestPhase.BeforeUpload.isPending()) {
                    resetPhaseFlags();
                    TestPhase.BeforeUpload.setPending(false);
                }

                if (compactFlag) {
                    uploadIcon.setVisibility(View.VISIBLE);
                    uploadIcon.setImageResource(R.drawable.ping_ic_upload_white);
                } else {
                    uploadProgress.setVisibility(View.VISIBLE);
                    setProgressLayout(uploadProgress, -1, false);
                }

                pingSpeed.setVisibility(View.VISIBLE);
                setProgressBarPosition(-1, false, false);
                clientIcon.setImageResource(R.drawable.progress_ic_user);
                serverIcon.setImageResource(R.drawable.progress_ic_target);

                speedValueText.setVisibility(View.VISIBLE);
                speedUnitText.setVisibility(View.VISIBLE);

                break;
            // Mirrors Download for the upload stage, with the download result shown and faded in
            // on the first render.
            case Upload:
                updateLatencyText();
                updateDownloadText();
                infoLayout.setVisibility(View.VISIBLE);
                gaugeLayout.setVisibility(View.VISIBLE);
                pingText.setTextColor(WHITE_COLOR);
                downloadText.setTextColor(WHITE_COLOR);
                uploadText.setTextColor(GREEN_COLOR);
                if (testController.getUploadBandwidth() > -1) {
                    gaugeView.setNeedle(GaugeView.speedToAngle(testController.getUploadBandwidth()));
                } else {
                    gaugeView.setNeedle(GaugeView.speedToAngle(0));
                }

                if (compactFlag) {
                    uploadIcon.setVisibility(View.VISIBLE);
                    uploadIcon.setImageResource(R.drawable.ping_ic_upload);
                    uploadIcon.setAnimation(pulseAnimation);
                    pulseAnimation.start();
                } else {
                    uploadProgress.setVisibility(View.VISIBLE);
                    setProgressLayout(uploadProgress, 0, false);
                }

                pingSpeed.setVisibility(View.VISIBLE);
                downloadSpeed.setVisibility(View.VISIBLE);
                downloadSpeed.setAnimation(fadeInAnimation);

                if (TestPhase.Upload.isPending()) {
                    fadeInAnimation.start();
                    resetPhaseFlags();
                    TestPhase.Upload.setPending(false);
                }
                clientIcon.setImageResource(R.drawable.progress_ic_user_highlighted);
                serverIcon.setImageResource(R.drawable.progress_ic_target);

                speedValueText.setVisibility(View.VISIBLE);
                speedUnitText.setVisibility(View.VISIBLE);

                updateLatencyText();
                updateDownloadText();
                break;
            // Fills in all three results and clears the progress bar position.
            case BeforeResult:
                updateLatencyText();
                updateDownloadText();
                updateUploadText();
                infoLayout.setVisibility(View.VISIBLE);
                gaugeLayout.setVisibility(View.VISIBLE);

                if (TestPhase.BeforeResult.isPending()) {
                    resetPhaseFlags();
                    TestPhase.BeforeResult.setPending(false);
                }

                pingSpeed.setVisibility(View.VISIBLE);
                downloadSpeed.setVisibility(View.VISIBLE);
                setProgressBarPosition(-1, false, false);
                clientIcon.setImageResource(R.drawable.progress_ic_user);
                serverIcon.setImageResource(R.drawable.progress_ic_target);

                speedValueText.setVisibility(View.VISIBLE);
                speedUnitText.setVisibility(View.VISIBLE);

                updateLatencyText();
                updateDownloadText();
                break;
            // showButtons is true only on the first Result render; it is passed to resultAd.show
            // and gates the fade-ins below, so redraws from onDone skip them.
            case Result:
                boolean showButtons = TestPhase.Result.isPending();

                if (showButtons) {
                    resetPhaseFlags();
                    TestPhase.Result.setPending(false);
                }

                // The ad is shown only when ads are enabled and one is loaded.
                if (!adManager.isAdsEnabled() ||
                        !resultAd.hasAd()) {
                    resultAd.hide();
                } else {
                    resultAd.show(showButtons);
                }

                updateLatencyText();
                updateDownloadText();
                updateUploadText();

                resultLayout.setVisibility(View.VISIBLE);
                infoLayout.setVisibility(View.VISIBLE);
                gaugeLayout.setVisibility(View.VISIBLE);
                pingSpeed.setVisibility(View.VISIBLE);
                downloadSpeed.setVisibility(View.VISIBLE);
                uploadSpeed.setVisibility(View.VISIBLE);

                // The button panel shows when no ad is loaded or the loaded ad's isNonGoogleAd()
                // is false; a loaded ad with isNonGoogleAd() true keeps it hidden.
                if (shouldShowResultAd()) {
                    showButtonPanel();
                } else {
                    hideButtonPanel();
                }

                pingText.setTextColor(WHITE_COLOR);
                downloadText.setTextColor(WHITE_COLOR);
                uploadText.setTextColor(WHITE_COLOR);
                uploadSpeed.setAnimation(fadeInAnimation);
                // The live speed text and progress layout are hidden once results are final; on
                // the first render resetAnimation is attached to them.
                progressLayout.setVisibility(View.GONE);
                speedValueText.setVisibility(View.INVISIBLE);
                speedUnitText.setVisibility(View.INVISIBLE);

                if (showButtons) {
                    fadeInAnimation.start();
                    progressLayout.setAnimation(resetAnimation);
                    speedUnitText.setAnimation(resetAnimation);
                    speedValueText.setAnimation(resetAnimation);
                    resetAnimation.start();
                }
                // With an ad the gauge is reset, otherwise it is started; either way the needle
                // returns to zero.
                if (resultAd.hasAd()) {
                    gaugeView.reset();
                } else {
                    gaugeView.start();
                }
                gaugeView.setNeedle(GaugeView.speedToAngle(0));
                setProgressBarPosition(-1, false, false);
                updateLatencyText();
                updateDownloadText();
                updateUploadText();
                break;
        }

        // The hosting animation runs for Latency through BeforeResult. Restart has no case above,
        // so it gets only the shared resets.
        if (!EnumSet.of(TestPhase.None,
                TestPhase.LocatingClosestServer,
                TestPhase.BeginTestButton,
                TestPhase.Result,
                TestPhase.Restart,
                TestPhase.Error).contains(phase)) {

            startHostingAnimation();
        }

        // Runs after every visibility change of this render.
        layoutControls();
    }

    /**
     * True when no native ad is loaded or the loaded one reports isNonGoogleAd() as false; Result
     * uses it to decide on the button panel.
     */
    private boolean shouldShowResultAd() {
        return !resultAd.hasAd() || !resultAd.isNonGoogleAd();
    }

    /**
     * Marks ten phases pending, all but Restart and Error. The flags live on enum constants, so
     * every fragment instance shares them, and they outlast a recreated fragment.
     */
    private void resetPhaseFlags() {
        TestPhase.LocatingClosestServer.setPending(true);
        TestPhase.BeginTestButton.setPending(true);
        TestPhase.Latency.setPending(true);
        TestPhase.BeforeDownload.setPending(true);
        TestPhase.BeforeResult.setPending(true);
        TestPhase.BeforeUpload.setPending(true);
        TestPhase.Download.setPending(true);
        TestPhase.Upload.setPending(true);
        TestPhase.Result.setPending(true);
        TestPhase.None.setPending(true);
    }

    /**
     * Uses the presenter's selected latency reading; when there is none, the label is cleared.
     */
    private void updateLatencyText() {
        Reading phase = testController.getResults().getSelected(Stage.Latency);
        if (phase != null) {
            String value = integerFo.format(phase.getLatencyMillis());
            String units = getString(R.string.milliseconds_abbreviation);
            pingSpeed.setSpeedAndUnit(value, units);
        } else {
            pingSpeed.setText("");
        }
    }

    /**
     * Formats the selected upload reading in the engine's current speed unit, or clears the label
     * when there is none.
     */
    private void updateUploadText() {
        SpeedUnit phase = engine.getSpeedUnit();
        Reading deltaSum = testController.getResults().getSelected(Stage.Upload);
        if (deltaSum != null) {
            String result = this.textFormatter.formatSpeed(deltaSum.getBandwidth(), phase);
            String unit = this.textFormatter.unitLabel(phase);
            uploadSpeed.setSpeedAndUnit(result, unit);
        } else {
            uploadSpeed.setText("");
        }
    }

    /**
     * Download counterpart of updateUploadText.
     */
    private void updateDownloadText() {
        SpeedUnit elapsedSum = this.engine.getSpeedUnit();
        Reading unit = testController.getResults().getSelected(Stage.Download);
        if (unit != null) {
            String label = this.textFormatter.formatSpeed(unit.getBandwidth(), elapsedSum);
            String result = textFormatter.unitLabel(elapsedSum);
            this.downloadSpeed.setSpeedAndUnit(label, result);
        } else {
            this.downloadSpeed.setText("");
        }
    }

    /**
     * Shares only when the runner holds a result; onActivityResult matches request code 2 to log a
     * successful share.
     */
    @Override
    protected void onShareClicked() {
        AppComponentProvider app = SpeedTestApplication.getAppOf(getActivity());
        SpeedTestController currentResults = app.getTestRunner();
        TestResult result = currentResults.getResult();
        if (result != null) {
            this.analyticsTracker.trackEvent(AnalyticsTracker.Event.TAP_TEST_SHARE);
            SpeedTestApplication.instance.getUtilHelper().shareResults(result, getActivity(), this, 2);
        }
    }

    /**
     * Called once from onCreate. The banner presenter is registered with lifecycleManager, so it
     * receives every later lifecycle event, including the create dispatched in onActivityCreated.
     */
    @Override
    protected void onStartTest() {
        // create the ad banner
        AppComponentProvider app = SpeedTestApplication.getAppOf(getActivity());
        this.adBanner = new BannerAdPresenter(getActivity(),
                app.getAnalyticsSink(),
                app.getBannerAdManager(),
                app.getGoogleNativeAdProvider(),
                app.getConfigStore(),
                app.getAdProvider());
        lifecycleManager.addListener(adBanner);
    }

    /**
     * Redraws whatever phase the presenter reports; onResume, state changes and ad changes all
     * come through here.
     */
    @Override
    public void onDone() {
        applyPhase(testController.getPhase());
    }

    /**
     * Rebuilds both charts from stored readings; onResume uses it to show samples taken while no
     * callback was set.
     */
    private void plotHistory() {
        plotReadings(testController.getResults().readings(Stage.Download), downloadChart);
        plotReadings(testController.getResults().readings(Stage.Upload), uploadChart);
    }

    /**
     * Clears the chart first, so repeated resumes do not add the same samples twice; an empty list
     * leaves it empty.
     */
    private void plotReadings(List<Reading> reading, SpeedGraphView chart) {
        chart.reset();
        for (Reading result : reading) {
            chart.addSample(result.getBandwidth(), result.getPercent());
        }
    }

    /**
     * Two-button mode needs all three: ads enabled, purchases supported and not premium. For
     * example, a premium user gets single-button mode even with ads enabled.
     */
    static void updateButtonMode(AdManager adSystem, PurchaseManager purchaseManager,
                                 ButtonPanelView2 buttonPanelView) {
        boolean twoBtns = adSystem.isAdsEnabled() &&
                purchaseManager.isPurchaseSupported() &&
                !purchaseManager.isPremium();
        buttonPanelView.setTwoButtonMode(twoBtns);
    }

    /**
     * Only a successful share started with request code 2 from onShareClicked is logged; other
     * results are ignored.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            this.analyticsTracker.trackEvent(AnalyticsTracker.Event.SHARE_TEST_SUCCESS);
        }
    }

    /**
     * Phases in test order, plus Restart and Error. Each constant carries a mutable pending flag
     * that starts false; applyPhase uses it to run a phase's entrance work once per visit.
     */
    public enum TestPhase {
        None,
        LocatingClosestServer,
        BeginTestButton,
        Latency,
        BeforeDownload,
        Download,
        BeforeUpload,
        Upload,
        BeforeResult,
        Result,
        Restart,
        Error;
        /**
         * Enum constants are single shared objects, so this flag is process-wide state, not per
         * fragment.
         */
        private boolean pending;

        public boolean isPending() {
            return pending;
        }

        public void setPending(boolean pending) {
            this.pending = pending;
        }
    }

    /**
     * Connects the native ad loader to the fragment only between start and pause, so ad changes
     * reach onAdChanged() only while the screen is active. On stop it drops the activity reference;
     * the ad view is unbound only on destroy, since an ad makes its view once and the next start
     * shows it again.
     */
    private static class FragmentLifecycleHandler extends LifecycleFragment {
        private final SpeedTestFragment fragment;
        private final NativeAdManager nativeAdLoader;
        private final NativeAdViewHolder nativeAdView;
        /**
         * Set in onCreate from the dispatched activity and cleared on stop.
         */
        private MainActivity activity;

        /**
         * Receives the same NativeAdViewHolder the fragment keeps as resultAd.
         */
        private FragmentLifecycleHandler(SpeedTestFragment fragment, NativeAdManager nativeAdLoader, NativeAdViewHolder nativeAdView) {
            this.fragment = fragment;
            this.nativeAdLoader = nativeAdLoader;
            this.nativeAdView = nativeAdView;
        }

        @Override
        public void onCreate(Activity activity) {
            this.activity = (MainActivity) activity;
        }

        @Override
        public void onStart() {
            this.nativeAdLoader.setChangeListener(fragment);
        }

        @Override
        public void onPause() {
            this.nativeAdLoader.setChangeListener(null);
            // After this, the ad stays hidden until a Result render shows it again.
            nativeAdView.hide();
        }

        @Override
        public void onStop() {
            this.activity = null;
        }

        @Override
        public void onDestroy() {
            this.nativeAdView.unbind();
        }
    }
}
