/*
 * Builds and positions the speed-test screen: a start button, a ping/download/upload info row with
 * mini charts and progress bars, a gauge with a numeric readout, a ping progress overlay, a glow
 * strip and a client-to-server progress bar, all inside the inflated test layout. onCreate derives
 * the pixel dimensions that onCreateView and layoutControls share, and onCreateView must run
 * before any other method that touches the views. layoutControls and the compact checks split
 * vertical space between the ad, the info row, the gauge and the footer. Subclasses drive progress
 * through the two progress-bar setters and call startHostingAnimation, which loops on the main
 * handler, switching the hosting label between the server name and its sponsor until onDestroyView
 * clears the loop flag.
 */
package com.dranenor.speedtest.softfacade.style;

import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.bannerad.BannerAdPresenter;
import com.dranenor.speedtest.softfacade.MainActivity;
import com.dranenor.speedtest.softfacade.fragments.BaseSpeedTestFragment;
import com.dranenor.speedtest.softfacade.gauge.BitmapHolder;
import com.dranenor.speedtest.softfacade.gauge.DampedValue;
import com.dranenor.speedtest.softfacade.gauge.GaugeView;
import com.dranenor.speedtest.softfacade.gauge.NeedleAnimator;
import com.dranenor.speedtest.softfacade.gauge.NeedleAnimator2;
import com.dranenor.speedtest.softfacade.view.BelowHudLayout;
import com.dranenor.speedtest.softfacade.view.ButtonPanelView2;
import com.dranenor.speedtest.softfacade.view.GlowView;
import com.dranenor.speedtest.softfacade.view.PingProgressView;
import com.dranenor.speedtest.softfacade.view.SpeedGraphView;
import com.dranenor.speedtest.softfacade.view.StartButtonView;
import com.dranenor.speedtest.softfacade.view.SupportImageView;
import com.dranenor.speedtest.utils.AnimationHelper;
import com.dranenor.speedtest.view.BitmapUtils;
import com.dranenor.speedtest.view.DinFonts;
import com.dranenor.speedtest.view.FontRequest;
import com.dranenor.speedtest.view.O2SpeedText;
import com.dranenor.speedtest.view.O2TextView;
import com.dranenor.speedtestengine.ServerInfo;
import com.dranenor.speedtestengine.ServerManager;

import org.zwanoo.android.speedtesu.R;

/**
 * Abstract base for test screens; subclasses implement onStartTest and may override
 * onShareClicked, and must assign adBanner before calling layoutControls or updateCompactFlag.
 */
public abstract class AbstractSpeedTestFragment extends BaseSpeedTestFragment {
    /**
     * The four gauge helpers are created once per fragment and handed to the GaugeView in
     * createGaugeLayout, so subclasses can update the gauge by changing these objects.
     */
    protected DampedValue gaugeValues;
    protected NeedleAnimator gaugeRange;
    protected NeedleAnimator2 gaugeMarkers;
    protected BitmapHolder gaugeTicks;
    protected AlphaAnimation blinkAnimation;
    protected AlphaAnimation glowAnimation;
    protected AlphaAnimation fadeOutAnimation;
    protected AlphaAnimation pulseAnimation;
    protected AlphaAnimation fadeInAnimation;
    protected AlphaAnimation hideAnimation;
    protected AlphaAnimation resetAnimation;
    protected int screenWidth;
    protected int infoTopMargin;
    protected int gaugeTopMargin;
    protected int bottomMargin;
    protected int buttonHeight;
    protected int gaugeHeight;
    protected int footerHeight;
    protected SpeedGraphView uploadChart;
    protected SpeedGraphView downloadChart;
    protected GlowView glowView;
    protected RelativeLayout mainLayout;
    protected RelativeLayout controlsLayout;
    protected RelativeLayout startButtonLayout;
    protected RelativeLayout infoLayout;
    protected FrameLayout placeholderLayout;
    protected RelativeLayout gaugeLayout;
    protected PingProgressView speedometer;
    protected TextView pingText;
    protected O2SpeedText pingSpeed;
    protected SupportImageView pingIcon;
    protected TextView downloadText;
    protected O2SpeedText downloadSpeed;
    protected SupportImageView downloadIcon;
    protected TextView uploadText;
    protected O2SpeedText uploadSpeed;
    protected SupportImageView uploadIcon;
    protected GaugeView gaugeView;
    protected O2TextView speedValueText;
    protected O2TextView speedUnitText;
    protected BannerAdPresenter adBanner;
    /**
     * Read by layoutControls and updateCompactFlag; when true, updateCompactFlag subtracts the
     * banner height from the available space.
     */
    protected boolean adVisible;
    /**
     * Only honoured in the normal (non-compact) branch of layoutControls; the compact branch
     * always hides the progress layout.
     */
    protected boolean progressVisible;
    protected RelativeLayout progressLayout;
    protected ImageView clientIcon;
    protected ImageView serverIcon;
    protected View progressbarBackground;
    protected View progressbar;
    protected TextView hostingText;
    protected ProgressBar progressBar;
    protected Button shareButton;
    protected ButtonPanelView2 buttonPanel;
    /**
     * True when the gauge fits below the info row with the ad, footer and margins; this is the
     * opposite sense of isCompactMode.
     */
    protected boolean compactFlag;
    /**
     * Cached width of the progress track used by setProgressLayout; 0 until a laid-out background
     * reports a positive width, after which every layout passed in reuses it.
     */
    protected int progressBarWidth;
    /**
     * Cached track width for setProgressBarPosition, filled the same way from
     * progressbarBackground.
     */
    protected int barTrackWidth;
    protected static final int GREEN_COLOR = Color.rgb(126, 255, 0);
    protected static final int WHITE_COLOR = Color.rgb(255, 255, 255);
    /**
     * Source of the selected server shown in the hosting label; obtained in onCreate, so the
     * hosting animation must not start before it.
     */
    private ServerManager engineState;
    protected RelativeLayout downloadProgress;
    protected RelativeLayout uploadProgress;
    private BelowHudLayout belowHudLayout;
    protected TextView closestServerText;
    protected TextView pingTestText;
    protected StartButtonView startButton;
    /**
     * Guards startHostingAnimation against a second concurrent loop and is checked before each new
     * cycle; onDestroyView resets it to stop the loop.
     */
    private boolean isAnimating;
    /**
     * Alpha the hosting label last animated to, used as the start of the next fade so each
     * animation begins where the previous one ended.
     */
    private float hostingAlpha;
    /**
     * The three timing fields stay -1 until startHostingAnimation sets them to 150 ms, 2500 ms and
     * 5000 ms.
     */
    private long fadeDuration;
    private long pulseDelay;
    private long cycleDelay;
    /**
     * Toggled after each cycle so the label alternates between the server name and the sponsor
     * line.
     */
    private boolean showHostedBy;

    public AbstractSpeedTestFragment() {
        // Allocated in the constructor rather than onCreateView so the same instances outlive view
        // recreation and keep any gauge state they hold.
        gaugeValues = new DampedValue();
        gaugeRange = new NeedleAnimator();
        gaugeMarkers = new NeedleAnimator2();
        gaugeTicks = new BitmapHolder();
        adVisible = false;
        progressVisible = false;
        compactFlag = false;
        isAnimating = false;
        hostingAlpha = 0.0f;
        fadeDuration = -1L;
        pulseDelay = -1L;
        cycleDelay = -1L;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The sizes below are stored in pixels; onCreateView and layoutControls read them, so
        // onCreate must come first.
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        buttonHeight = SpeedTestApplication.dpToPx(82.0F);
        gaugeHeight = SpeedTestApplication.dpToPx(250.0F);
        footerHeight = SpeedTestApplication.dpToPx(60.0F);
        infoTopMargin = SpeedTestApplication.dpToPx(46.0F);
        // The gauge starts 10 dp below the info row; for example, if dpToPx gave 92, 164 and 20,
        // the margin is 276 px.
        gaugeTopMargin = (infoTopMargin + buttonHeight) + SpeedTestApplication.dpToPx(10.0F);
        bottomMargin = SpeedTestApplication.dpToPx(15.0F);
        // Repeat count -1 is Animation.INFINITE, so this blink alternates between full and 40%
        // opacity every 500 ms until cleared.
        blinkAnimation = new AlphaAnimation(1.0F, 0.4F);
        blinkAnimation.setRepeatMode(Animation.REVERSE);
        blinkAnimation.setRepeatCount(-1);
        blinkAnimation.setDuration(500L);
        glowAnimation = createBlinkAnimation();
        fadeOutAnimation = new AlphaAnimation(1.0F, 0.0F);
        fadeOutAnimation.setDuration(1000L);
        pulseAnimation = new AlphaAnimation(1.0F, 0.4F);
        pulseAnimation.setRepeatMode(Animation.REVERSE);
        pulseAnimation.setRepeatCount(-1);
        pulseAnimation.setDuration(1000L);
        fadeInAnimation = new AlphaAnimation(0.0F, 1.0F);
        fadeInAnimation.setDuration(1000L);
        hideAnimation = new AlphaAnimation(1.0F, 0.0F);
        hideAnimation.setDuration(1000L);
        resetAnimation = new AlphaAnimation(1.0F, 0.0F);
        resetAnimation.setDuration(1000L);
        // Fetches the shared server manager from the application attached to the hosting activity;
        // getActivity() is non-null here because onCreate runs while attached.
        engineState = SpeedTestApplication.getAppOf(getActivity()).getTestSessionFactory();
    }

    @Override
    public void onDestroyView() {
        // Clearing the flag makes any pending hosting-text cycle stop at its next isAnimating
        // check instead of touching the destroyed views.
        isAnimating = false;
        // The field is nulled before calling resume on the old view, so nothing else in the class
        // reaches the gauge after view destruction.
        GaugeView gaugeView = this.gaugeView;
        this.gaugeView = null;
        if (gaugeView != null) {
            gaugeView.resume();
        }
        super.onDestroyView();
    }

    protected abstract void onStartTest();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent; every child view below is added to controlsLayout in this
        // order, and later additions draw over earlier ones, so the glow, speedometer and progress
        // row sit on top of the gauge.
        mainLayout = (RelativeLayout) inflater.inflate(R.layout.test, null);
        belowHudLayout = (BelowHudLayout) mainLayout.findViewById(R.id.belowHudPane);
        buttonPanel = (ButtonPanelView2) mainLayout.findViewById(R.id.buttonPanel);
        progressBar = (ProgressBar) mainLayout.findViewById(R.id.progress);

        controlsLayout = (RelativeLayout) mainLayout.findViewById(R.id.controls);

        closestServerText = (TextView) mainLayout.findViewById(R.id.closestServerText);
        pingTestText = (TextView) mainLayout.findViewById(R.id.pingTestText);
        pingTestText.setTextColor(Color.rgb(209, 234, 243));

        // The start layout must be created before createInfoLayout runs, because that method sets
        // startButtonLayout to INVISIBLE and would fail on a null field.
        startButtonLayout = createStartLayout();
        controlsLayout.addView(startButtonLayout);

        infoLayout = createInfoLayout();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the info row spans the width just below
        // infoTopMargin.
        RelativeLayout.LayoutParams infoParams = new RelativeLayout.LayoutParams(-1, -2);
        infoParams.topMargin = infoTopMargin;
        infoLayout.setLayoutParams(infoParams);
        controlsLayout.addView(infoLayout);

        // The placeholder takes the gauge's slot and size but starts GONE; layoutControls keeps
        // its top margin in step with the gauge.
        placeholderLayout = createPlaceholderLayout();
        RelativeLayout.LayoutParams placeholderParams = new RelativeLayout.LayoutParams(-1, -2);
        placeholderParams.topMargin = gaugeTopMargin;
        placeholderParams.width = -1;
        placeholderParams.height = gaugeHeight;
        placeholderLayout.setLayoutParams(placeholderParams);
        placeholderLayout.setVisibility(View.GONE);
        controlsLayout.addView(placeholderLayout);

        gaugeLayout = createGaugeLayout();
        RelativeLayout.LayoutParams gaugeParams = new RelativeLayout.LayoutParams(-1, -2);
        // The gauge's real top margin comes from layoutControls, which reads gaugeLayout's own
        // params set in createGaugeLayout.
        gaugeParams.topMargin = gaugeTopMargin;
        gaugeParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        controlsLayout.addView(gaugeLayout);

        RelativeLayout.LayoutParams belowHudParams = (RelativeLayout.LayoutParams) mainLayout.findViewById(R.id.belowHudPane).getLayoutParams();
        // The pane below the HUD is pushed down by the same offset the gauge starts at.
        belowHudParams.topMargin = gaugeTopMargin;

        glowView = new GlowView(getActivity());
        // Starts hidden; the strip is 49 dp high and layoutControls places it just under the
        // gauge.
        glowView.setGlowVisible(false, false);
        RelativeLayout.LayoutParams glowParams = new RelativeLayout.LayoutParams(-1, SpeedTestApplication.dpToPx(49.0F));
        glowParams.addRule(RelativeLayout.CENTER_HORIZONTAL, 1);
        glowView.setLayoutParams(glowParams);
        controlsLayout.addView(glowView);

        speedometer = createSpeedometer();
        controlsLayout.addView(speedometer);

        progressLayout = createProgressLayout();
        RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(-1, -2);
        // Rule 12 is RelativeLayout.ALIGN_PARENT_BOTTOM, so the progress row sits at the bottom of
        // the controls, lifted by bottomMargin.
        progressParams.addRule(12, 1);
        progressParams.bottomMargin = bottomMargin;
        progressLayout.setLayoutParams(progressParams);
        controlsLayout.addView(progressLayout);

        RelativeLayout.LayoutParams adBackgroundParams = new RelativeLayout.LayoutParams(screenWidth, SpeedTestApplication.dpToPx(98.0F));
        adBackgroundParams.addRule(12, 1);

        // Leaves a 4 dp gap under the ad background view in the inflated layout.
        View adLayout = mainLayout.findViewById(R.id.adsBackgroundLayout);
        ((RelativeLayout.LayoutParams)adLayout.getLayoutParams()).bottomMargin = SpeedTestApplication.dpToPx(4.0F);

        return mainLayout;
    }

    private RelativeLayout createStartLayout() {
        RelativeLayout layout = new RelativeLayout(getActivity());
        // The start layout is sized to the scaled start-button image and centred horizontally by
        // giving it half the spare width as a left margin.
        Rect startButtonBounds = BitmapUtils.getScaledBounds(getResources(), R.drawable.btn_start_bg);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(startButtonBounds.width(), -2);
        layoutParams.leftMargin = (screenWidth - startButtonBounds.width()) / 2;
        layout.setLayoutParams(layoutParams);

        int buttonWidth = startButtonBounds.width();
        SupportImageView glowDefaultView = new SupportImageView(getActivity());
        glowDefaultView.setImageResource(R.drawable.btn_start_glow_default);
        glowDefaultView.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        layout.addView(glowDefaultView);

        //
        // Create the glow image
        //
        final SupportImageView glowActive = new SupportImageView(getActivity());
        // The active glow sits between the idle glow and the button image and is shown only while
        // a press inside the button is held.
        glowActive.setImageResource(R.drawable.btn_start_glow_active);
        glowActive.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        glowActive.setVisibility(View.INVISIBLE);
        layout.addView(glowActive);

        SupportImageView buttonImageView = new SupportImageView(getActivity());
        buttonImageView.setImageResource(R.drawable.btn_start_bg);
        buttonImageView.setLayoutParams(new RelativeLayout.LayoutParams(-2, -2));
        layout.addView(buttonImageView);

        //
        // Create the touch interface over the button
        //
        startButton = new StartButtonView(getActivity());
        // The transparent touch view covers the full layout width at 127 dp tall; its hitTest
        // decides whether a touch counts as a button press.
        startButton.setLayoutParams(new RelativeLayout.LayoutParams(-1, SpeedTestApplication.dpToPx(127.0F)));
        layout.addView(startButton);
        startButton.setOnTouchListener(new View.OnTouchListener() {
            // Returning true from ACTION_DOWN keeps the rest of the gesture on this view so UP or
            // CANCEL arrive to hide the glow; returning false for a miss lets the gesture go
            // elsewhere.
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (startButton.hitTest(event.getX(), event.getY())) {
                            glowActive.setVisibility(View.VISIBLE);
                            AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                            // A new 250 ms fade is made per press so each press restarts the fade
                            // from transparent.
                            fadeIn.setDuration(250L);
                            glowActive.setAnimation(fadeIn);
                            break;
                        }
                        // touches outside the button are not consumed
                        return false;


                    // Both UP and CANCEL hide the glow and post showIdleLayout to the main
                    // handler, so the layout change runs after the current touch dispatch ends.
                    case MotionEvent.ACTION_UP:
                        glowActive.setVisibility(View.INVISIBLE);
                        SpeedTestApplication.getHandler().post(new Runnable() {

                            public void run() {
                                showIdleLayout();
                            }
                        });
                        break;

                    case MotionEvent.ACTION_CANCEL:
                        glowActive.setVisibility(View.INVISIBLE);
                        SpeedTestApplication.getHandler().post(new Runnable() {
                            public void run() {
                                showIdleLayout();
                            }
                        });
                        break;
                    case MotionEvent.ACTION_MOVE:
                    default:
                        break;
                }
                // MOVE and other actions are consumed without changes so the press state holds
                // until UP or CANCEL.
                return true;
            }
        });

        O2TextView beginTest = new O2TextView(this.getActivity());
        beginTest.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimension(R.dimen.begin_test_button_textSize));
        beginTest.setTextColor(Color.rgb(60, 47, 10));
        beginTest.setText(R.string.begin_test_lowercase);
        beginTest.applyFont(new FontRequest(DinFonts.dinBold));
        beginTest.setGravity(Gravity.CENTER_HORIZONTAL);
        // Adds a 1 dp drop shadow below the label text; the label spans the button width and is
        // centred horizontally.
        beginTest.setShadowLayer(1, 0, SpeedTestApplication.dpToPx(1.0F), Color.rgb(245, 215, 152));

        RelativeLayout.LayoutParams beginTestParams = new RelativeLayout.LayoutParams(buttonWidth, -2);

        beginTestParams.topMargin = (int) getResources().getDimension(R.dimen.begin_test_button_text_topMargin);
        beginTestParams.leftMargin = 0;
        beginTest.setLayoutParams(beginTestParams);
        layout.addView(beginTest);

        return layout;
    }

    private PingProgressView createSpeedometer() {
        PingProgressView speedometer2 = new PingProgressView(getActivity());
        // The ping overlay is 285 dp tall and full width; layoutControls later sets its top and
        // left margins relative to the gauge.
        RelativeLayout.LayoutParams speedometerParams = new RelativeLayout.LayoutParams(-1, SpeedTestApplication.dpToPx(285.0F));
        speedometer2.setLayoutParams(speedometerParams);
        return speedometer2;
    }

    private RelativeLayout createInfoLayout() {

        //
        // Create the "ping / dl / ul" info view
        //
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        RelativeLayout infoLayout = (RelativeLayout) inflater.inflate(R.layout.speed_test_info, null);

        RelativeLayout pingLayout = (RelativeLayout) infoLayout.findViewById(R.id.pingLayout);
        RelativeLayout upLayout = (RelativeLayout) infoLayout.findViewById(R.id.uploadLayout);
        RelativeLayout dnLayout = (RelativeLayout) infoLayout.findViewById(R.id.downloadLayout);

        int windowWidth = getActivity().getResources().getDisplayMetrics().widthPixels;
        // Each column gets a third of the screen width; for example, 480 px gives 160 px per
        // column.
        int columnWidth = windowWidth / 3;
        pingLayout.getLayoutParams().width = columnWidth;

        // if column width is too small...
        if (columnWidth < SpeedTestApplication.dpToPx(120.0F)) {

            //...use the minimum width for download and upload
            dnLayout.getLayoutParams().width = SpeedTestApplication.dpToPx(120.0F);
            upLayout.getLayoutParams().width = SpeedTestApplication.dpToPx(120.0F);
        } else {
            // otherwise all columns are the same width
            dnLayout.getLayoutParams().width = columnWidth;
            upLayout.getLayoutParams().width = columnWidth;
        }

        // Ping views
        pingText = (TextView) infoLayout.findViewById(R.id.ping);
        pingSpeed = (O2SpeedText) infoLayout.findViewById(R.id.pingSpeed);

        // Download and upload labels
        downloadText = (TextView) infoLayout.findViewById(R.id.download);
        uploadText = (TextView) infoLayout.findViewById(R.id.upload);

        // Icons
        pingIcon = (SupportImageView) infoLayout.findViewById(R.id.pingImage);
        pingIcon.setImageResource(R.drawable.ping_ic_ping);

        downloadIcon = (SupportImageView) infoLayout.findViewById(R.id.downloadImage);
        downloadIcon.setImageResource(R.drawable.ping_ic_download);

        uploadIcon = (SupportImageView) infoLayout.findViewById(R.id.uploadImage);
        uploadIcon.setImageResource(R.drawable.ping_ic_upload);
        // Drawing cache is turned on only for the upload icon.
        uploadIcon.setDrawingCacheEnabled(true);


        downloadSpeed = (O2SpeedText) infoLayout.findViewById(R.id.downloadSpeed);
        uploadSpeed = (O2SpeedText) infoLayout.findViewById(R.id.uploadSpeed);

        downloadChart = new SpeedGraphView(getActivity());
        downloadChart.setChartHeight(SpeedTestApplication.dpToPx(25.0F));
        // Both mini charts are 90 by 25 dp and sit 57 dp from the top of their column; an update
        // rate of 0.01 is passed to each.
        RelativeLayout.LayoutParams chartParams = new RelativeLayout.LayoutParams(SpeedTestApplication.dpToPx(90.0F), SpeedTestApplication.dpToPx(25.0F));
        chartParams.topMargin = SpeedTestApplication.dpToPx(57.0F);
        downloadChart.setLayoutParams(chartParams);
        downloadChart.setUpdateRate(0.01f);

        dnLayout.addView(downloadChart);

        uploadChart = new SpeedGraphView(getActivity());
        uploadChart.setChartHeight(SpeedTestApplication.dpToPx(25.0F));
        chartParams = new RelativeLayout.LayoutParams(SpeedTestApplication.dpToPx(90.0F), SpeedTestApplication.dpToPx(25.0F));
        chartParams.topMargin = SpeedTestApplication.dpToPx(57.0F);
        uploadChart.setLayoutParams(chartParams);
        uploadChart.setUpdateRate(0.01f);

        upLayout.addView(uploadChart);

        //Download progress bar
        downloadProgress = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.progressbar_mini, null);
        RelativeLayout.LayoutParams pParams = new RelativeLayout.LayoutParams(-1, -1);
        pParams.rightMargin = SpeedTestApplication.dpToPx(20.0F);
        pParams.topMargin = SpeedTestApplication.dpToPx(27.0F);
        downloadProgress.setLayoutParams(pParams);
        downloadProgress.setVisibility(View.VISIBLE);
        dnLayout.addView(downloadProgress);

        //Upload progress bar
        uploadProgress = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.progressbar_mini, null);
        pParams = new RelativeLayout.LayoutParams(-1, -1);
        pParams.rightMargin = SpeedTestApplication.dpToPx(20.0F);
        pParams.topMargin = SpeedTestApplication.dpToPx(27.0F);
        // Hides the start button now that the info row exists; this relies on createStartLayout
        // having run first.
        startButtonLayout.setVisibility(View.INVISIBLE);
        uploadProgress.setLayoutParams(pParams);
        uploadProgress.setVisibility(View.VISIBLE);
        upLayout.addView(uploadProgress);

        shareButton = (Button) infoLayout.findViewById(R.id.shareButton);
        shareButton.setVisibility(View.VISIBLE);

        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        // On screens 320 dp wide or less the share button drops its text and shrinks to 31 dp.
        if (screenWidth <= SpeedTestApplication.dpToPx(320.0F)) {
            shareButton.setText(null);
            shareButton.setWidth(SpeedTestApplication.dpToPx(31.0F));
        }

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The click is posted to the main handler so onShareClicked runs after the click
                // dispatch finishes.
                SpeedTestApplication.getHandler().post(new Runnable() {
                    public void run() {
                        onShareClicked();
                    }
                });
            }
        });

        return infoLayout;
    }


    /**
     * Centres each icon above its label by setting its left margin to half of label width minus
     * icon width; for example, a 100 px label and a 40 px icon give 30 px. Only the ping icon also
     * adds the label's own left margin, and a label narrower than its icon yields a negative
     * margin.
     */
    protected void alignLabelIcons() {

        RelativeLayout.LayoutParams pLayout = (RelativeLayout.LayoutParams) pingText.getLayoutParams();
        RelativeLayout.LayoutParams pIcon = (RelativeLayout.LayoutParams) pingIcon.getLayoutParams();

        // Text is measured with the label's own paint and size so the width matches what is drawn.
        int labelWidth = MainActivity.measureTextWidth(pingText.getText().toString(), pingText.getPaint(), pingText.getPaint().getTextSize());
        int iconWidth = pingIcon.getLayoutParams().width;

        int iconMargin = (labelWidth - iconWidth) / 2;

        pIcon.leftMargin = pLayout.leftMargin + iconMargin;

        RelativeLayout.LayoutParams dnIcon = (RelativeLayout.LayoutParams) downloadIcon.getLayoutParams();
        iconMargin = (MainActivity.measureTextWidth(downloadText.getText().toString(), downloadText.getPaint(), downloadText.getPaint().getTextSize())
                - downloadIcon.getLayoutParams().width) / 2;

        dnIcon.leftMargin = 0 + iconMargin;

        RelativeLayout.LayoutParams upIcon = (RelativeLayout.LayoutParams) uploadIcon.getLayoutParams();
        iconMargin = (MainActivity.measureTextWidth(uploadText.getText().toString(), uploadText.getPaint(), uploadText.getPaint().getTextSize())
                - uploadIcon.getLayoutParams().width) / 2;
        upIcon.leftMargin = 0 + iconMargin;
    }

    private RelativeLayout createGaugeLayout() {

        RelativeLayout gaugeLayout = new RelativeLayout(getActivity());
        int imageWidth = screenWidth;
        int imageHeight = SpeedTestApplication.dpToPx(280.0F);

        // The gauge view receives the shared helpers from the constructor and is sized to the full
        // screen width by 280 dp, the same size as its container.
        gaugeView = new GaugeView(getActivity(), gaugeRange, gaugeValues, gaugeMarkers, gaugeTicks, imageWidth, imageHeight);
        gaugeView.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));
        gaugeLayout.addView(gaugeView);
        gaugeLayout.setLayoutParams(new RelativeLayout.LayoutParams(imageWidth, imageHeight));

        speedValueText = new O2TextView(getActivity());
        speedValueText.setGravity(Gravity.CENTER);
        speedValueText.setTextColor(Color.rgb(255, 255, 255));
        speedValueText.applyFont(new FontRequest(DinFonts.dinBold).setBold(true));
        speedValueText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 36);
        speedValueText.setEllipsize(TextUtils.TruncateAt.END);
        speedValueText.setText("0");
        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(-1, -2);
        // The numeric readout and the unit label overlay the bottom of the gauge at 203 dp and 235
        // dp from its top, both centred across the full width.
        valueParams.topMargin = SpeedTestApplication.dpToPx(203.0F);
        speedValueText.setLayoutParams(valueParams);

        gaugeLayout.addView(speedValueText);

        //
        // Speed unit label
        //
        speedUnitText = new O2TextView(getActivity());
        speedUnitText.setGravity(Gravity.CENTER);
        speedUnitText.applyFont(new FontRequest(DinFonts.dinLight).setBold(true));
        speedUnitText.setTextColor(Color.rgb(180, 238, 249));
        speedUnitText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 19);
        speedUnitText.setEllipsize(TextUtils.TruncateAt.END);
        // Starts empty; the unit text is filled in elsewhere.
        speedUnitText.setText("");
        speedUnitText.setShadowLayer(1, 0, SpeedTestApplication.dpToPx(1.0F), Color.argb(54, 73, 149, 179));
        RelativeLayout.LayoutParams bitsParams = new RelativeLayout.LayoutParams(-1, -2);
        bitsParams.topMargin = SpeedTestApplication.dpToPx(235.0F);
        speedUnitText.setLayoutParams(bitsParams);
        gaugeLayout.addView(speedUnitText);

        return gaugeLayout;
    }

    private FrameLayout createPlaceholderLayout() {
        return new FrameLayout(getActivity());
    }

    // Records whether the gauge fits on screen along with all other elements
    protected void updateCompactFlag() {
        // The value from getOrientation is used as the screen height. Example: height 1000, with
        // 92 + 164 + 120 + 30 reserved, leaves 594, which fits a 500 px gauge, so the flag becomes
        // true.
        int screenHeight = SpeedTestApplication.instance.getOrientation();
        compactFlag = (adVisible ? screenHeight - adBanner.getAdHeight() : screenHeight)
                - (infoTopMargin + buttonHeight + footerHeight + bottomMargin) >= gaugeHeight;
    }

    protected void layoutControls() {

        // Recomputes every vertical position from the current screen height and ad height, then
        // requests one layout pass; adBanner must be non-null here.
        RelativeLayout.LayoutParams controlParams = (RelativeLayout.LayoutParams) controlsLayout.getLayoutParams();

        int screenHeight = SpeedTestApplication.instance.getOrientation();
        adBanner.setVisible(adVisible);
        // The controls end above the ad space, and the same height is subtracted below to get the
        // usable window.
        controlParams.bottomMargin = adBanner.getAdHeight();

		/*
         * (1) Determine if all elements will fit on screen
		 */

        int windowHeight = screenHeight - adBanner.getAdHeight();

        // otherElements uses gaugeTopMargin, so it already includes the 10 dp gap; totalElements
        // is the fixed space excluding that gap, used only for the fit test.
        int otherElements = (gaugeTopMargin + footerHeight + bottomMargin);
        int totalElements = infoTopMargin + buttonHeight + footerHeight + bottomMargin;

        int rawGaugeHeight = windowHeight - totalElements;

        RelativeLayout.LayoutParams gaugeParams = (RelativeLayout.LayoutParams) gaugeLayout.getLayoutParams();

		/*
		 * (2a) Normal Margins
		 */

        if (rawGaugeHeight >= gaugeHeight) {
            int rawSpace = windowHeight - otherElements;
            int margin = (rawSpace - gaugeHeight) / 2;
            if (margin > 0) {                // margins since gauge fits on screen
                gaugeParams.topMargin = gaugeTopMargin + margin;
            } else {
                gaugeParams.topMargin = gaugeTopMargin;
            }

            if (progressVisible) {
                progressLayout.setVisibility(View.VISIBLE);
            } else {
                progressLayout.setVisibility(View.GONE);
            }
        }

		/*
		 * (2b) Compact View
		 */

        else {
            // Hide progress bar, move gauge to position under buttons
            progressLayout.setVisibility(View.GONE);

            // determine the space remaining
            int otherSpaceNoProgress = windowHeight - (infoTopMargin + buttonHeight);
            int margin = (otherSpaceNoProgress - gaugeHeight) / 2;

            // don't bother using margins in this case
            if (margin > SpeedTestApplication.dpToPx(10.0F)) {
                gaugeParams.topMargin = gaugeTopMargin + margin;
            } else {
                gaugeParams.topMargin = gaugeTopMargin;
            }
        }

        // speedometer
        int speedometerWidth = SpeedTestApplication.dpToPx(346.0F);
        RelativeLayout.LayoutParams speedometerParam = (RelativeLayout.LayoutParams) speedometer.getLayoutParams();

        // The speedometer, glow, ping text and placeholder all follow the gauge's final top
        // margin, so they must be set after the branch above.
        speedometerParam.topMargin = gaugeParams.topMargin - SpeedTestApplication.dpToPx(14.0F);
        // Centres a 346 dp wide overlay and then shifts it 3 dp right.
        speedometerParam.leftMargin = (screenWidth - speedometerWidth) / 2 + SpeedTestApplication.dpToPx(3.0F);

        // glow
        RelativeLayout.LayoutParams glowParams = (RelativeLayout.LayoutParams) glowView.getLayoutParams();

        // Uses the measured heights of the gauge and glow, which are 0 before the first layout
        // pass, so the first call can place the glow higher than later calls.
        glowParams.topMargin = gaugeParams.topMargin + gaugeLayout.getHeight() - glowView.getHeight() + SpeedTestApplication.dpToPx(25.0F);

        // ping test text
        RelativeLayout.LayoutParams pingTestParams = (RelativeLayout.LayoutParams) pingTestText.getLayoutParams();
        pingTestParams.topMargin = speedometerParam.topMargin + SpeedTestApplication.dpToPx(102.0F);

        RelativeLayout.LayoutParams placeholderParams = (RelativeLayout.LayoutParams) placeholderLayout.getLayoutParams();
        placeholderParams.topMargin = gaugeParams.topMargin;

        RelativeLayout.LayoutParams startParams = (RelativeLayout.LayoutParams) startButtonLayout.getLayoutParams();
        // Centres the 127 dp start button vertically on the full screen height, ignoring the ad.
        startParams.topMargin = (SpeedTestApplication.instance.getOrientation() - SpeedTestApplication.dpToPx(127.0F)) / 2;

        mainLayout.requestLayout();
    }

    private RelativeLayout createProgressLayout() {

        //
        // Create the speed test progress view
        //
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Keeps references to the icons, track, bar and hosting label so setProgressBarPosition
        // and the hosting animation can reach them directly.
        RelativeLayout progressLayout = (RelativeLayout) inflater.inflate(R.layout.progressbar, null);

        clientIcon = (SupportImageView) progressLayout.findViewById(R.id.clientIcon);
        clientIcon.setImageResource(R.drawable.progress_ic_user);
        serverIcon = (ImageView) progressLayout.findViewById(R.id.serverIcon);
        serverIcon.setImageResource(R.drawable.progress_ic_target);
        progressbarBackground = progressLayout.findViewById(R.id.progressbarBackground);
        progressbar = progressLayout.findViewById(R.id.progressbar);
        
        hostingText = (TextView) progressLayout.findViewById(R.id.hostingText);

        return progressLayout;
    }


    /**
     * The given layout must contain views with the ids progressbarBackground and progressbar. pct
     * runs from 0 to 1 and -1 hides the bar by giving it zero width; otherwise the bar fills from
     * the left and its right margin grows with the unfilled share.
     */
    protected void setProgressLayout(RelativeLayout progressLayout, float pct, boolean layout) {

        View background = progressLayout.findViewById(R.id.progressbarBackground);
        View bar = progressLayout.findViewById(R.id.progressbar);

        RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) background.getLayoutParams();
        RelativeLayout.LayoutParams progressParams = (RelativeLayout.LayoutParams) bar.getLayoutParams();

        // getWidth is 0 before layout, so the width is retried on each call until a positive value
        // is cached.
        if (progressBarWidth <= 0) {
            progressBarWidth = background.getWidth();
        }

        if (pct == -1) {
            progressParams.width = 0;
        } else {
            progressParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            // 12 dp of the track is excluded from the fill range. Example: a 300 px track with a
            // 24 px inset gives 276; pct 0.25 adds 207 px to the right margin.
            float barWidth = progressBarWidth - SpeedTestApplication.dpToPx(12.0F);
            progressParams.leftMargin = backgroundParams.leftMargin;
            progressParams.rightMargin = backgroundParams.rightMargin + ((int) (barWidth * (1 - pct)));
        }

        if (layout) {
            progressLayout.requestLayout();
        }
    }

    /**
     * Same fill rule as setProgressLayout for the main progress row, with a direction flag:
     * fromRight anchors the bar at the right edge and grows the left margin instead.
     */
    protected void setProgressBarPosition(float pct, boolean fromRight, boolean requestLayout) {
        RelativeLayout.LayoutParams backgroundParams = (RelativeLayout.LayoutParams) progressbarBackground.getLayoutParams();
        RelativeLayout.LayoutParams progParams = (RelativeLayout.LayoutParams) progressbar.getLayoutParams();

        if (barTrackWidth <= 0) {
            barTrackWidth = progressbarBackground.getWidth();
        }

        if (pct == -1) {
            progParams.width = 0;
        } else {
            progParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;

            float barWidth = barTrackWidth - SpeedTestApplication.dpToPx(12.0F);
            if (fromRight) {
                progParams.rightMargin = backgroundParams.rightMargin;
                // Example: track 300, inset 24, pct 0.6 gives (int)(276 × 0.4) = 110 px added to
                // the left margin, so the bar covers the right-hand part.
                progParams.leftMargin = backgroundParams.leftMargin + ((int) (barWidth * (1 - pct)));
            } else {
                progParams.leftMargin = backgroundParams.leftMargin;
                progParams.rightMargin = backgroundParams.rightMargin + ((int) (barWidth * (1 - pct)));
            }
        }
        // Callers updating several values can pass false and request layout once at the end.
        if (requestLayout) {
            progressbar.requestLayout();
        }
    }

    /**
     * Shows the info row and hides the speedometer, gauge and start button; the start button's
     * touch listener posts it on release or cancel.
     */
    protected void showIdleLayout() {
        infoLayout.setVisibility(View.VISIBLE);
        speedometer.setVisibility(View.INVISIBLE);
        gaugeLayout.setVisibility(View.INVISIBLE);
        startButtonLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Empty here; the share button posts to this hook.
     */
    protected void onShareClicked() {
    }

    protected void hideButtonPanel() {
        buttonPanel.setVisibility(View.GONE);
    }

    protected void showButtonPanel() {
        // Updates the pane below the HUD with the current compact state before the panel becomes
        // visible.
        belowHudLayout.setCompactMode(isCompactMode());
        buttonPanel.setVisibility(View.VISIBLE);
    }

    /**
     * Returns true when the gauge does not fit; unlike updateCompactFlag, it always subtracts the
     * ad_height dimension whether or not an ad is shown, and equality counts as compact.
     */
    protected boolean isCompactMode() {
        int adHeight = this.getResources().getDimensionPixelSize(R.dimen.ad_height);
        int screenHeight = SpeedTestApplication.instance.getOrientation();
        int minimumSpaceNeeded = infoTopMargin + buttonHeight + footerHeight + bottomMargin;

        int availableForGaugeNoProgressBar = screenHeight - (adHeight + minimumSpaceNeeded);

        boolean compactness = gaugeHeight >= availableForGaugeNoProgressBar;

        return compactness;
    }

    /**
     * Same settings as blinkAnimation, but a new instance each call, so each caller gets its own
     * animation to start and clear.
     */
    public static AlphaAnimation createBlinkAnimation() {
        AlphaAnimation aa = new AlphaAnimation(1.0f, 0.4f);
        aa.setRepeatMode(Animation.REVERSE);
        aa.setRepeatCount(Animation.INFINITE);
        aa.setDuration(500);
        return aa;
    }

    protected void startHostingAnimation() {
        // Does nothing without a selected server, and the isAnimating check keeps a second call
        // from starting a parallel loop.
        if (engineState.getSelection().getServer() == null || isAnimating) {
            return;
        }
        isAnimating = true;
        fadeDuration = 150;
        cycleDelay = 5000;
        // The pulse delay is half the cycle, 2500 ms.
        pulseDelay = cycleDelay/2;
        cycleHostingText();
    }

    /**
     * One cycle: set the label, fade it from hostingAlpha to 1.0 for the name or 0.6 for the
     * sponsor line over 150 ms, wait 5000 ms, set the tracked alpha to 0, then after another 150
     * ms repeat if still animating. With no server the cycle schedules nothing, so the loop ends.
     */
    private void cycleHostingText() {
        Animation hostingAnimation;
        ServerInfo serverInfo = engineState.getSelection().getServer();
        if (serverInfo != null) {
            if (!showHostedBy){
                hostingText.setText(serverInfo.getName ());
            }
            else {
                // The sponsor line is the hosted_by_colon string, a space, and the sponsor name.
                hostingText.setText(String.format("%s %s", SpeedTestApplication.instance.getString (R.string.hosted_by_colon), serverInfo.getSponsor()));
            }
            float targetAlpha = showHostedBy ? 0.6f : 1.0f;
            hostingAnimation = AnimationHelper.createAlphaAnimation(hostingAlpha, targetAlpha, fadeDuration, new Animation.AnimationListener() {
                public void onAnimationStart(Animation animation) {
                }
                public void onAnimationRepeat(Animation animation) {
                }
                public void onAnimationEnd(Animation animation) {
                    AnimationHelper.createAlphaAnimation(hostingAlpha, 0.6f, pulseDelay, null);
                    // After the fade ends the tracked alpha is set to 0.6, so the next fade starts
                    // from there.
                    hostingAlpha = 0.6f;
                }
            });
        // Recorded before the animation starts so the delayed step sees the target alpha even if
        // the end callback has not run yet.
        hostingAlpha = targetAlpha;
        // Clearing first makes the new fade replace any running one on the label rather than
        // overlap it.
        hostingText.clearAnimation();
        hostingText.startAnimation(hostingAnimation);
        SpeedTestApplication.getHandler().postDelayed(new Runnable() {
            public void run() {
                AnimationHelper.createAlphaAnimation(hostingAlpha, 0, fadeDuration, null);
                hostingAlpha = 0.0f;
                SpeedTestApplication.getHandler().postDelayed(new Runnable() {
                    public void run() {
                        // Checked at each cycle so onDestroyView or a cleared flag stops the
                        // recursion.
                        if (isAnimating) {
                            cycleHostingText();
                        }
                    }
                }, fadeDuration);
                }
            }, cycleDelay);
            // Flipped after both callbacks are scheduled, so the next cycle shows the other text.
            showHostedBy = !showHostedBy;
        }
    }
}
