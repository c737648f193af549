/*
 * Builds the five-tab main screen, connects app-wide lifecycle observers, and runs a DrawThread
 * alongside the activity lifecycle. onCreate inflates one indicator view per tab and sizes the
 * icons and labels from the screen width. It then installs a tab-change listener that restyles the
 * tabs and moves a light indicator, adds the tab fragments, and starts the draw thread. onResume
 * and onPause switch the thread between Active and Paused and pass the same events to
 * lifecycleObservers; onDestroy calls activate to shut the thread down. Native ads, a back-press
 * gate and activity results are handed to helper objects.
 */
package com.dranenor.speedtest.softfacade;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextPaint;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.dranenor.app.ActivityTracker;
import com.dranenor.framework.LifecycleListener;
import com.dranenor.framework.LifecycleListenerList;
import com.dranenor.framework.ServiceLocatorProvider;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.ads.AdActivityLifecycle;
import com.dranenor.speedtest.app.FeatureToggle;
import com.dranenor.speedtest.app.PromptGate;
import com.dranenor.speedtest.app.TrackerBridge;
import com.dranenor.speedtest.nativead.NativeAdManager;
import com.dranenor.speedtest.nativead.NativeAdViewHolder;
import com.dranenor.speedtest.renderer.DrawThread;
import com.dranenor.speedtest.softfacade.fragments.CoverageFragment;
import com.dranenor.speedtest.softfacade.fragments.InfoFragment;
import com.dranenor.speedtest.softfacade.fragments.SpeedTestFragment;
import com.dranenor.speedtest.softfacade.fragments.ToolsFragment;
import com.dranenor.speedtest.softfacade.view.BackgroundView;
import com.dranenor.speedtest.softfacade.view.FragmentTabHostCustom;
import com.dranenor.speedtest.ui.fragments.BaseScreenFragment;
import com.dranenor.speedtest.view.StateFlags;
import com.dranenor.speedtestengine.NetworkLocationManager;

import org.zwanoo.android.speedtesu.R;

public class MainActivity extends FragmentActivity implements DrawThreadProvider, FeatureToggle
{
    /**
     * On every tab change each label is reset to selectedColor, and applyTabStyle then gives the
     * chosen tab's label unselectedColor.
     */
    private int selectedColor = Color.rgb(0, 213, 255);
    private int unselectedColor = Color.rgb(126, 255, 0);

    /**
     * Horizontal inset that centers the active tab background inside one tab slot. The light
     * indicator's margin is this value plus a multiple of tabWidth.
     */
    private int tabOffset;
    /**
     * Display width split across the five tabs, in pixels. On a 1080 px wide display each slot is
     * 1080 / 5 = 216 px.
     */
    private int tabWidth;
    private BackgroundView backgroundView;
    /**
     * Kept so the tab listener can change the light indicator's margins and alignment rules in
     * place.
     */
    private RelativeLayout.LayoutParams lightParams;
    private ImageView lightIndicator;
    private RelativeLayout speedTestTab;
    private RelativeLayout toolsTab;
    private RelativeLayout resultsTab;
    private RelativeLayout infoTab;
    private RelativeLayout coverageTab;
    /**
     * Receives the lifecycle events that each activity callback dispatches. The ad lifecycle, the
     * native ad manager and the tracker bridge subscribe to it in onCreate.
     */
    private LifecycleListenerList<LifecycleListener> lifecycleObservers =
        new LifecycleListenerList<>();
    private NativeAdManager nativeAds;
    private NativeAdViewHolder nativeAdView;
    /**
     * Optional gate that onBackPressed checks; it stays null until setBackHandler is called.
     */
    private PromptGate backHandler;
    /**
     * One draw thread per activity instance. onCreate starts it, onResume and onPause switch it
     * between Active and Paused, and onDestroy shuts it down.
     */
    private final DrawThread drawThread = new DrawThread();

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        lifecycleObservers.dispatchDestroy();
	// activate marks the thread finished and queues Active followed by a stop task. A paused loop
	// therefore wakes, runs the stop task and exits once it reads Done. After this, any post or
	// setState call on the thread throws IllegalStateException.
	drawThread.activate();
        Log.d("SpeedTestDebug", "MainActivity:onDestroy");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        lifecycleObservers.dispatchStop();
        Log.d("SpeedTestDebug", "MainActivity:onStop");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("SpeedTestDebug", "MainActivity:onCreate");

        setContentView(R.layout.main);
        // Looked up under this key and cast to StateFlags. isEffective decides whether the fourth
        // tab shows the VPN or the about icon and label, both here and on every tab change.
        final StateFlags stateFlags = (StateFlags) ServiceLocatorProvider.getServiceLocator(getBaseContext()).get("serviceRegister.VpnOfferManager");        
        final ImageView logo;
        final ImageView speedTestIconView;
        final ImageView toolsIconView;
        final ImageView resultsIconView;
        final ImageView coverageIconView;        
        final ImageView infoIconView;

        final TextView speedTestLabelView;
        final TextView toolsLabelView;
        final TextView resultsLabelView;
        final TextView coverageLabelView;       
        final TextView infoLabelView;
        
        logo = (ImageView) findViewById(R.id.logo);

        backgroundView = (BackgroundView) findViewById(R.id.backgroundImage);

        BackgroundView.setCurrentBackgroundView(backgroundView);

        lightIndicator = (ImageView) findViewById(R.id.light);
        lightParams = (RelativeLayout.LayoutParams) lightIndicator.getLayoutParams();

        // Inflate the speed test tab
        speedTestTab = (RelativeLayout) getLayoutInflater().inflate(R.layout.indicator, null);

        // Tab labels
        String speedTestString = this.getString(R.string.speed_test_uppercase);
        String toolsString = this.getString(R.string.settings_uppercase);
        String resultsString = this.getString(R.string.results_uppercase);
        String infoString = this.getString(R.string.about_uppercase);
        String infoStringVpn = this.getString(R.string.vpn_uppercase);
        String coverageString = this.getString(R.string.coverage_uppercase);

        // Decode the active icon to measure its width
        Bitmap speedTestIcon =
            BitmapFactory.decodeResource(getResources(), R.drawable.tabbar_btn_ic_speed_test_active);
        // Decode the active tab background to measure its width
        Bitmap speedTestTabBackground =
            BitmapFactory.decodeResource(getResources(), R.drawable.tabbar_btn_bg_active);

        // Saving this to reuse
        String[] tabStrings = {speedTestString, toolsString, resultsString,
            infoString, coverageString};

        // Save the tab width and use it to align the lightIndicator
        tabWidth = getResources().getDisplayMetrics().widthPixels / tabStrings.length;
        // Centers each icon in its slot. With a 216 px slot and a 96 px icon the left margin is
        // (216 - 96) / 2 = 60 px; an icon wider than the slot gives a negative margin.
        int iconMargin = (tabWidth - speedTestIcon.getWidth()) / 2;
        // The same centering for the active tab background; the light indicator uses it as its
        // base offset.
        tabOffset = (tabWidth - speedTestTabBackground.getWidth()) / 2;

        // Alter the speed test icon and the label text
        speedTestIconView = (ImageView) speedTestTab.findViewById(R.id.icon);
        speedTestIconView.setImageResource(R.drawable.tabbar_btn_ic_speed_test_default);
        setIconMargin(speedTestIconView, iconMargin);

        speedTestLabelView = (TextView) speedTestTab.findViewById(R.id.label);
        speedTestLabelView.setTextColor(selectedColor);
        speedTestLabelView.setText(speedTestString);
        

        // Measures every label with this view's paint, starting from its layout-defined size, so
        // it must run before any setTextSize call below. The smallest size that fits is then
        // applied to all five labels.
        float textSize = fitTextToTabs(speedTestLabelView, tabStrings);
        

        // Set all of the text view sizes with the same pixel size
        speedTestLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        toolsTab = (RelativeLayout) getLayoutInflater().inflate(R.layout.indicator, null);
        toolsIconView = (ImageView) toolsTab.findViewById(R.id.icon);
        toolsIconView.setImageResource(R.drawable.tabbar_btn_ic_tools_default);
        setIconMargin(toolsIconView, iconMargin);

        toolsLabelView = (TextView) toolsTab.findViewById(R.id.label);
        toolsLabelView.setTextColor(selectedColor);
        toolsLabelView.setText(toolsString);        
        toolsLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        resultsTab = (RelativeLayout) getLayoutInflater().inflate(R.layout.indicator, null);
        resultsIconView = (ImageView) resultsTab.findViewById(R.id.icon);
        resultsIconView.setImageResource(R.drawable.tabbar_btn_ic_results_default);
        setIconMargin(resultsIconView, iconMargin);

        resultsLabelView = (TextView) resultsTab.findViewById(R.id.label);
        resultsLabelView.setTextColor(selectedColor);
        resultsLabelView.setText(resultsString);
        resultsLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        coverageTab = (RelativeLayout) getLayoutInflater().inflate(R.layout.indicator, null);
        coverageIconView = (ImageView) coverageTab.findViewById(R.id.icon);
        coverageIconView.setImageResource(R.drawable.tabbar_btn_ic_coverage_default);
        setIconMargin(coverageIconView, iconMargin);

        coverageLabelView = (TextView) coverageTab.findViewById(R.id.label);
        coverageLabelView.setTextColor(selectedColor);
        coverageLabelView.setText(coverageString);
        coverageLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
        
        
        infoTab = (RelativeLayout) getLayoutInflater().inflate(R.layout.indicator, null);
        infoIconView = (ImageView) infoTab.findViewById(R.id.icon);
        if (stateFlags.isEffective())
        { 
            infoIconView.setImageResource(R.drawable.tabbar_btn_ic_vpn_default);
        }
        else
        {
            infoIconView.setImageResource(R.drawable.tabbar_btn_ic_about_default);
        }
        setIconMargin(infoIconView, iconMargin);

        infoLabelView = (TextView) infoTab.findViewById(R.id.label);
        infoLabelView.setTextColor(selectedColor);
        if (stateFlags.isEffective())
        {
            infoLabelView.setText(infoStringVpn);
        }
        else
        {
            infoLabelView.setText(infoString);
        }
        infoLabelView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

        // Get the tab host
        FragmentTabHostCustom tabs = (FragmentTabHostCustom) findViewById(android.R.id.tabhost);

        // Restyle the tabs and move the light whenever the selected tab changes
        tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener()
        {
            @Override
            public void onTabChanged(String tabId)
            {

                // Every tab gets its default icon and a selectedColor label here, before the
                // matching branch restyles the chosen tab, so only one tab looks active after each
                // change.
                speedTestIconView.setImageResource(R.drawable.tabbar_btn_ic_speed_test_default);
                toolsIconView.setImageResource(R.drawable.tabbar_btn_ic_tools_default);
                coverageIconView.setImageResource(R.drawable.tabbar_btn_ic_coverage_default);
                resultsIconView.setImageResource(R.drawable.tabbar_btn_ic_results_default);
                if (stateFlags.isEffective())
                {
                    infoIconView.setImageResource(R.drawable.tabbar_btn_ic_vpn_default);
                }
                else
                {
                    infoIconView.setImageResource(R.drawable.tabbar_btn_ic_about_default);
                }

                speedTestLabelView.setTextColor(selectedColor);
                toolsLabelView.setTextColor(selectedColor);                
                coverageLabelView.setTextColor(selectedColor);
                resultsLabelView.setTextColor(selectedColor);
                infoLabelView.setTextColor(selectedColor);

                // If the speed test tab is selected
                if (TabId.Test.name().equals(tabId))
                {
                    logo.setVisibility(View.VISIBLE);
                    applyTabStyle(speedTestTab, R.drawable.tabbar_btn_ic_speed_test_active);

                    // Re-position the light indicator next the speed test tab
                    lightParams.leftMargin = tabOffset;
                    // Light slots follow the order in which tabs are added: Test 0, Results 1,
                    // Coverage 2, Tools 3. Each branch clears ALIGN_PARENT_RIGHT because an
                    // earlier Info selection may have set it.
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                }

                // If the results tab is selected
                else if (TabId.Results.name().equals(tabId))
                {
                    logo.setVisibility(View.VISIBLE);
                    applyTabStyle(resultsTab, R.drawable.tabbar_btn_ic_results_active);

                    // Re-position the light
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    // Results is the second slot. With tabOffset 20 and tabWidth 216 the margin is
                    // 20 + 216 = 236 px.
                    lightParams.leftMargin = tabOffset + tabWidth;
                }

                else if (TabId.Coverage.name().equals(tabId))
                {
                    logo.setVisibility(View.VISIBLE);
                    applyTabStyle(coverageTab, R.drawable.tabbar_btn_ic_coverage_active);

                    // Re-position the light
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    // Third slot, two tab widths in from the left edge.
                    lightParams.leftMargin = tabOffset + (tabWidth * 2);
                }

                // If the tool tab is selected
                else if (TabId.Tools.name().equals(tabId))
                {
                    logo.setVisibility(View.VISIBLE);
                    applyTabStyle(toolsTab, R.drawable.tabbar_btn_ic_tools_active);

                    // Re-position the light
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 1);
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    // Fourth slot, three tab widths in from the left edge.
                    lightParams.leftMargin = tabOffset + (tabWidth * 3);
                }

                // If the info tab is selected
                else
                {
                    // Any tab id not matched above, Info included, ends up here and hides the
                    // logo.
                    logo.setVisibility(View.INVISIBLE);
                    if (stateFlags.isEffective())
                    {
                        applyTabStyle(infoTab, R.drawable.tabbar_btn_ic_vpn_active);
                    }
                    else
                    {
                        applyTabStyle(infoTab, R.drawable.tabbar_btn_ic_about_active);
                    }


                    // Re-position the light
                    lightParams.rightMargin = tabOffset;
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    lightParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 1);
                }

                logo.requestLayout();
                // After every tab change the light indicator fades in from fully transparent to
                // opaque over 250 ms.
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(250);
                lightIndicator.setAnimation(anim);

            }
        });

        // By default we will select the speed test tab
        tabs.setCurrentTab(TabId.Test.name());

        // Configure the custom tab host
        tabs.setSpeedTestTab(TabId.Test.name());
        tabs.setResultsTab(TabId.Results.name());
        tabs.setCoverageTab(TabId.Coverage.name());
        tabs.setToolsTab(TabId.Tools.name());
        tabs.setInfoTab(TabId.Info.name());

        // Bind the tab host to the fragment manager and content container
        tabs.setup(this, getSupportFragmentManager(), android.R.id.tabcontent);
        
        // Remove the separator between tabs
        tabs.getTabWidget().setDividerDrawable(null);

        // Tabs are added in the order Test, Results, Coverage, Tools, Info, which is the slot
        // order the light margins above assume.
        TabHost.TabSpec speedTestTabSpec = tabs.newTabSpec(TabId.Test.name());
        speedTestTabSpec.setIndicator(speedTestTab);
        tabs.addTab(speedTestTabSpec, SpeedTestFragment.class, null);
        

        TabHost.TabSpec resultsTabSpec = tabs.newTabSpec(TabId.Results.name());
        resultsTabSpec.setIndicator(resultsTab);
        tabs.addTab(resultsTabSpec, BaseScreenFragment.class, null);       

        TabHost.TabSpec coverageTabSpec = tabs.newTabSpec(TabId.Coverage.name());
        coverageTabSpec.setIndicator(coverageTab);
        tabs.addTab(coverageTabSpec, CoverageFragment.class, null);
        

        TabHost.TabSpec toolsTabSpec = tabs.newTabSpec(TabId.Tools.name());
        toolsTabSpec.setIndicator(toolsTab);
        tabs.addTab(toolsTabSpec, ToolsFragment.class, null);
        

        TabHost.TabSpec infoTabSpec = tabs.newTabSpec(TabId.Info.name());
        infoTabSpec.setIndicator(infoTab);
        tabs.addTab(infoTabSpec, InfoFragment.class, null);           
        
        // Index 4 is the Info tab, the fifth one added, and it is made non-focusable.
        tabs.getTabWidget().getChildTabViewAt(4).setFocusable(false);
        

        
        
        // Observers subscribed here receive every dispatch made by the lifecycle callbacks in this
        // class.
        lifecycleObservers.subscribe(new AdActivityLifecycle(
            SpeedTestApplication.getAppOf(this).getAdManager(), this));

        // Start the native ads.
        setupNativeAds();

        lifecycleObservers.subscribe(
            new TrackerBridge(
                SpeedTestApplication.getAppOf(this).getTracker()));

        ((ActivityTracker) ServiceLocatorProvider.getServiceLocator(this).get(
            "serviceRegister.AppVisibilityMonitor"))
            .registerActivity(this, lifecycleObservers);

	// Started last, once the views exist. The loop stays blocked in Paused until onResume queues
	// Active. A Thread can be started only once, so this call must not be repeated for the same
	// instance.
	drawThread.start();
    }

    /**
     * Creates the native ad manager and a view holder anchored at native_ad_anchor, registers the
     * manager, then subscribes it so it receives this activity's lifecycle dispatches.
     */
    private void setupNativeAds()
    {
        nativeAds = NativeAdManager.create(this);
        nativeAdView = new NativeAdViewHolder(
            this,
            nativeAds,
            R.id.native_ad_anchor);
        nativeAds.register();
        lifecycleObservers.subscribe(nativeAds);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        lifecycleObservers.dispatchStart();
        Log.d("SpeedTestDebug", "MainActivity:onStart");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        Log.d("SpeedTestDebug", "MainActivity:onResume");
	// Queues Active with a frame task, so a render loop blocked in Paused wakes and starts
	// drawing. setState throws once onDestroy has called activate, so this relies on onResume
	// never running after onDestroy.
	drawThread.setState(DrawThread.State.Active);
        lifecycleObservers.dispatchResume();
        SpeedTestApplication.getAppOf(this).getPurchaseManager().onResume(this);
        SpeedTestApplication.getAppOf(this).getDeviceInfo().incrementIfElapsed();
        SpeedTestApplication.getAppOf(this).getComscoreTracker().start();
    }

    @Override
    public DrawThread getDrawThread()
    {
        // Returns the same thread for this activity's whole lifetime, so every caller that adds
        // layers shares one render loop.
        return drawThread;
    }

    public NativeAdManager getNativeAds()
    {
        return nativeAds;
    }

    public NativeAdViewHolder getNativeAdView()
    {
        return nativeAdView;
    }

    public void setBackHandler(PromptGate promptGate)
    {
        // Replaces any earlier handler; passing null restores the default back behaviour.
        backHandler = promptGate;
    }

    @Override
    public void onBackPressed()
    {
        // With no handler set, or one that leaves back unhandled, the activity handles it.
        if (backHandler == null || !backHandler.isAvailable())
        {
            // Otherwise, when the handler reports available, the press is consumed here and does
            // not close the activity.
            super.onBackPressed();
        }
    }

    /**
     * Tab changes are dropped once the activity is finishing.
     */
    @Override
    public boolean isEnabled()
    {
        return isFinishing();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        NetworkLocationManager.getInstance().stopLocationUpdates();
	// Queues Paused. The render loop applies it on its next pass and then blocks until another
	// state arrives.
	drawThread.setState(DrawThread.State.Paused);
        SpeedTestApplication.getAppOf(this).getPurchaseManager().onPause(this);
        SpeedTestApplication.getAppOf(this).getDeviceInfo().recordTime();
        SpeedTestApplication.getAppOf(this).getComscoreTracker().stop();
        // Observers are paused after the draw thread, purchase, device info and tracker calls.
        // onResume does the reverse and resumes them before those calls.
        lifecycleObservers.dispatchPause();

        if (isFinishing())
        {
          Log.d("SpeedTestDebug", "isFinishing");
        }

        Log.d("SpeedTestDebug", "onPause");
    }

    /**
     * Marks one tab as chosen by swapping in its active icon and setting its label to
     * unselectedColor. The tab listener resets all tabs before calling this.
     */
    private void applyTabStyle(RelativeLayout tab, int drawable)
    {
        ImageView icon = (ImageView) tab.findViewById(R.id.icon);
        icon.setImageResource(drawable);

        TextView label = (TextView) tab.findViewById(R.id.label);
        label.setTextColor(unselectedColor);

    }

    /**
     * Changes the left margin of the icon's existing layout params in place; the new value shows
     * on the next layout pass.
     */
    private void setIconMargin(ImageView icon, int margin)
    {
        ((ViewGroup.MarginLayoutParams) icon.getLayoutParams()).leftMargin = margin;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("SpeedTestDebug", "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // Pass on the activity result to the helper for handling
        if (!SpeedTestApplication.instance.onActivityResult(requestCode, resultCode, data))
        {
            // Falls back to the framework only when the application reports that it did not handle
            // the result.
            super.onActivityResult(requestCode, resultCode, data);
        }
        else
        {
            Log.d("SpeedTestDebug", "onActivityResult handled by IABUtil.");
        }
    }

    // Calculate the highest text size that will fit all of the labels in the tab bar
    private float fitTextToTabs(TextView textView, String[] tabStrings)
    {
        // Dumb impossible start, so the first calculation always wins.
        float size = Float.MAX_VALUE;
        // Used as fitText's lower bound, so no label shrinks below a 5 px text size.
        int margin = 5;
        
        for (String tabString : tabStrings)
        {
            float newSize = fitText(textView, tabString, tabWidth, margin);
            if (newSize < size)
            {
                size = newSize;
            }
        }
        // The smallest size across all labels, so every label fits at one shared size. An empty
        // array would return Float.MAX_VALUE.
        return size;
    }

    /**
     * Shrinks the size one pixel at a time from the view's current size until the text fits the
     * tab minus a 5 dp allowance, or until the floor is reached. For example, with a 216 px tab
     * and a 15 px allowance the text must measure at most 201 px, so a 230 px label steps down
     * until it does.
     */
    private static float fitText(
        TextView textView,
        String text,
        int widthPixels,
        int marginDP)
    {
        TextPaint textPaint = textView.getPaint();
        // Size in pixels, the same unit in which the result is later applied with COMPLEX_UNIT_PX.
        float size = textView.getTextSize();

        // It is difficult to measure the width exactly, so keep a small margin.
        int column = SpeedTestApplication.dpToPx(5.0F);

        // This is how wide the text is at its current size.
        int width = measureTextWidth(text, textPaint, size);

        // Loop if the text is too wide and it can shrink more
        while (width > widthPixels - column && size > marginDP)
        {
            // Clamped so the last step lands exactly on the floor rather than below it.
            size = Math.max(size - 1, marginDP);
            width = measureTextWidth(text, textPaint, size);
        }

        // The text can still be too wide here if the floor was reached before it fit.
        return size;
    }

    /*
     * Measure the width of text if it were at the given font size. Calculates the width of the
     * string that was passed in.
     */
    public static int measureTextWidth(CharSequence text, TextPaint paint, float fontSize)
    {
        // Create a new instance of the given text paint. This
        // ensures we have a clean paint to work with.
        TextPaint testPaint = new TextPaint(paint);

        // Set the text size.
        testPaint.setTextSize(fontSize);

        // Measure the bounds
        Rect bounds = new Rect();
        // The bounds enclose the drawn glyphs, which can differ slightly from the text's advance
        // width.
        testPaint.getTextBounds(text.toString(), 0, text.length(), bounds);

        int width = bounds.right - bounds.left;

        // Return a measured width of the text.
        return width;
    }

    /**
     * The constant names double as tab tags: the listener compares tabId with name(), so renaming
     * a constant changes the tag. Declaration order is not the order in which the tabs appear.
     */
    private enum TabId
    {
        Test,
        Tools,
        Results,
        Info,
        Coverage,
    }
}
