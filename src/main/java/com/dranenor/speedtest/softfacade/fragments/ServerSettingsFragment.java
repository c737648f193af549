/*
 * Builds and runs the settings screen as a sliding panel with two pages. The first page holds the
 * server selection rows, the speed unit tabs, the IP addresses, the background report opt-in and
 * the version label; the second page lists servers to pick from. Tapping a row changes a three-way
 * selection mode (favorite, auto-select or a picked server), which decides the highlighted row and
 * the glow strip under it; each choice is sent to the ServerManager and reported to analytics.
 * onCreateView must run before onResume, because it creates every view that the resume, touch and
 * scroll handlers use. Between onResume and onPause the fragment listens to the ServerManager, so
 * server updates refresh the list and the favorite star.
 */
package com.dranenor.speedtest.softfacade.fragments;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.GradientDrawable.Orientation;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dranenor.framework.ServiceLocatorProvider;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.app.ActivityPromptController;
import com.dranenor.speedtest.app.PromptGate;
import com.dranenor.speedtest.app.VersionProvider;
import com.dranenor.speedtest.softfacade.MainActivity;
import com.dranenor.speedtest.softfacade.adapters.ServerListAdapter;
import com.dranenor.speedtest.softfacade.view.GlowView;
import com.dranenor.speedtest.softfacade.view.SmoothScrollLayout;
import com.dranenor.speedtest.utils.RealtimeClock;
import com.dranenor.speedtest.view.DinFonts;
import com.dranenor.speedtest.view.FontRequest;
import com.dranenor.speedtest.view.O2TextView;
import com.dranenor.speedtest.view.StateFlags;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;
import com.dranenor.speedtestengine.ServerInfo;
import com.dranenor.speedtestengine.ServerManager;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.SettingsStore;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;

import org.zwanoo.android.speedtesu.R;

import java.util.LinkedList;
import java.util.ListIterator;

abstract public class ServerSettingsFragment extends BaseSpeedTestFragment implements OnClickListener, OnTouchListener, OnScrollListener, OnCheckedChangeListener, PromptGate, ServerListAdapter.ServerClickListener, ServerManager.ServerListener {
    /**
     * ARGB colours shared by the rows. Translucent black is the idle row background and black
     * marks the chosen row. Cyan is the idle label of the server rows, green is highlighted text,
     * and orange marks the speed unit tabs that are not chosen.
     */
    private static final int TRANSLUCENT_BLACK = Color.argb(128, 0, 0, 0);
    private static final int BLACK = Color.argb(255, 0, 0, 0);
    private static final int WHITE = Color.argb(255, 255, 255, 255);
    private static final int COLOR_CYAN = Color.argb(255, 0, 213, 255);
    private static final int COLOR_GREEN = Color.argb(255, 126, 255, 0);
    private static final int COLOR_ORANGE = Color.argb(255, 255, 170, 0);
    private ServerManager serverManager;
    private VersionTapListener versionTapListener;
    private TextView currentVersionText;
    /**
     * Set inside the runnables that showSettingsPanel and hideSettingsPanel post, so it changes
     * when the handler runs them, not when those methods are called; isAvailable reads it.
     */
    private boolean serversPanelVisible = false;
    /**
     * True from the end of onCreateView until onDestroyView. updateFavoriteStar does nothing while
     * it is false, because every label it writes belongs to the view.
     */
    private boolean viewCreated = false;
    private RelativeLayout currentServerLayout;
    private RelativeLayout settingsPanel;
    private LinearLayout.LayoutParams settingsLayoutParams;
    private RelativeLayout serversPanel;
    private LinearLayout.LayoutParams serversLayoutParams;
    protected SmoothScrollLayout slidingPanel;
    private int screenWidth;
    private ListView serversList;
    private O2TextView currentServerText;
    private ServerListAdapter serversAdapter;
    private BackgroundReportScheduler bgReportManager;
    private enum ServerSelectionMode {Favorite, Autoselect, ChangeServer};
    /**
     * Which of the three server rows counts as chosen. onCreate seeds it and the touch and server
     * click handlers change it. The runnable posted in onResume redraws the matching highlight and
     * glow from it.
     */
    private ServerSelectionMode serverSelectionMode;

    private ImageView favoriteServerIcon;
    private ImageView changeServerIcon;
    private ImageView autoSelectIcon;
    private TextView cityText;
    private TextView providerText;
    private TextView changeServerText;
    private TextView autoSelectText;
    private RelativeLayout currentServerInfoLayout;
    private RelativeLayout changeServerLayout;
    private RelativeLayout autoSelectLayout;
    private LinearLayout unitLayout;
    private RelativeLayout kbpsLayout;
    private RelativeLayout mbpsLayout;
    private RelativeLayout kbsLayout;
    private TextView kbpsText;
    private TextView mbpsText;
    private TextView kbsText;

    private TextView externalIpValueText;
    private TextView internalIpValueText;

    private GlowView topGlowView;
    protected GlowView tabGlowView;
    private GlowView bottomGlowView;
    protected GlowView currentServerGlowView;

    private ActivityPromptController mainActivityHelper;
    private AnalyticsTracker analytics;

    protected View topShadowView;
    protected View bottomShadowView;

    protected RelativeLayout rootLayout;

    protected ToggleButton userOptInToggle;

    /**
     * Stays false until refreshOptInToggle has first set the toggle from the report scheduler, so
     * onCheckedChanged ignores that first programmatic setChecked instead of storing it as a user
     * choice.
     */
    private boolean toggleInitialized = false;

    /**
     * Resolves the server manager, the background report scheduler and the analytics sink before
     * any view exists. The starting mode is Favorite when the manager already holds a favorite
     * server and Autoselect otherwise; ChangeServer is only reached later through onServerClick.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        serverManager = SpeedTestApplication.getAppOf(getActivity()).getTestSessionFactory();
        // Fetched from the service locator by string key and cast; a non-null object of another
        // type under that key makes the cast throw ClassCastException.
        bgReportManager = (BackgroundReportScheduler) ServiceLocatorProvider.getServiceLocator(getActivity()).get("serviceRegister.BGReportManager");

        setFragmentSlot4(this);

        // Built here rather than in onCreateView, because createServersView binds the list to this
        // adapter and the adapter reports picked rows back through onServerClick.
        serversAdapter = new ServerListAdapter(getActivity(), serverManager);
        serversAdapter.setClickListener(this);

        if (serverManager.getFavoriteServer() != null) {
            serverSelectionMode = ServerSelectionMode.Favorite;
        } else {
            serverSelectionMode = ServerSelectionMode.Autoselect;
        }
        mainActivityHelper = new ActivityPromptController((MainActivity) getActivity(), this);
        analytics = SpeedTestApplication.getAppOf(getActivity()).getAnalyticsSink();
    }

    @Override
    public void hideResults() {
        // Does nothing when the fragment is not showing, so a second call does not replay the fade
        // or reach super.hideResults again.
        if (isStarted()) {
            super.hideResults();
            final AlphaAnimation animation = new AlphaAnimation(1, 0);
            animation.setDuration(200);
            // startNow stamps the animation's start time as the current time, so the fade begins
            // on the next frame instead of on the first draw after setup.
            SpeedTestFragment.hideWithAnimation(animation, slidingPanel);
            animation.startNow();
        }
    }

    /**
     * Places the settings page and the servers page side by side in a SmoothScrollLayout, each one
     * screen wide, and puts two shadow views behind them in a RelativeLayout root. The value
     * returned by getOrientation is used here as a pixel height: it sizes the servers page and
     * splits the shadows at 49 percent. createSettingsView and createServersView assign every
     * field the later handlers touch, including rows and glows, so the reset calls and glow sizing
     * must come after them.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        slidingPanel = new SmoothScrollLayout(getActivity());
        screenWidth = getResources().getDisplayMetrics().widthPixels;
        settingsPanel = (RelativeLayout) createSettingsView();
        settingsLayoutParams = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.MATCH_PARENT);
        settingsPanel.setLayoutParams(settingsLayoutParams);
        slidingPanel.addView(settingsPanel);

        serversPanel = (RelativeLayout) createServersView();
        serversLayoutParams = new LinearLayout.LayoutParams(screenWidth, SpeedTestApplication.instance.getOrientation());
        serversPanel.setLayoutParams(serversLayoutParams);
        serversLayoutParams.rightMargin = screenWidth;
        slidingPanel.addView(serversPanel);

        topShadowView = new View(getActivity());
        // Example with a value of 1000 px: the top shadow is 490 px tall with a gradient, and the
        // bottom shadow starts at 490 px and fills the remaining 510 px with a flat colour, so
        // together they cover the full height.
        int height = (int) (SpeedTestApplication.instance.getOrientation()*0.49);
        topShadowView.setBackgroundDrawable(new GradientDrawable(Orientation.TOP_BOTTOM, new int[]{Color.TRANSPARENT, 0x7A000000}));
        topShadowView.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, height));
        topShadowView.setVisibility(View.INVISIBLE);

        bottomShadowView = new View(getActivity());
        bottomShadowView.setBackgroundColor(0x7A000000);
        bottomShadowView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, SpeedTestApplication.instance.getOrientation() - height);
        layoutParams.topMargin = (int) (SpeedTestApplication.instance.getOrientation()*0.49);
        bottomShadowView.setLayoutParams(layoutParams);


        rootLayout = new RelativeLayout(getActivity());
        rootLayout.addView(topShadowView);
        rootLayout.addView(bottomShadowView);
        // Added last, so the sliding panel is drawn above both shadow views.
        rootLayout.addView(slidingPanel);


        // Puts all three server rows in their idle look; the runnable posted in onResume later
        // highlights the row that matches serverSelectionMode.
        resetFavoriteRow();
        resetAutoSelectRow();
        resetChangeServerRow();

        // Replaces the full display width set in createServersView with that width minus 6 dp.
        topGlowView.setGlowWidth(SpeedTestApplication.instance.getDisplayWidth() - SpeedTestApplication.dpToPx(6));
        bottomGlowView.setGlowWidth(SpeedTestApplication.instance.getDisplayWidth() - SpeedTestApplication.dpToPx(6));

        // Top margin = height value - glow height + 9 dp, so the glow's bottom edge sits 9 dp
        // below that height. Example at 2 px per dp with a 40 px glow: 1000 - 40 + 18 = 978 px.
        ViewGroup.MarginLayoutParams layoutParams1 = (ViewGroup.MarginLayoutParams)bottomGlowView.getLayoutParams();
        layoutParams1.topMargin = (SpeedTestApplication.instance.getOrientation() - bottomGlowView.getLayoutParams().height + SpeedTestApplication.dpToPx(9));

        viewCreated = true;
        return rootLayout;
    }

    @Override
    public void onDestroyView() {
        viewCreated = false;
        super.onDestroyView();
    }

    /**
     * Undoes the setup from onResume: the version label stops taking taps, the prompt controller
     * is hidden, and the server listener is removed so onUpdate is no longer called while paused.
     */
    @Override
    public void onPause() {
        super.onPause();
        versionTapListener.stop();
        mainActivityHelper.hide();
        serverManager.removeListener(this);
    }

    /**
     * Refreshes the server list and the IP labels, then posts the highlight work instead of
     * running it inline. getWidth returns 0 for a view that has not been laid out yet, and the
     * glow sizes are computed from tab and row widths. Listeners are registered last, after every
     * label has been filled.
     */
    @Override
    public void onResume() {
        super.onResume();
        analytics.trackEvent(
                AnalyticsTracker.Event.OPEN_SCREEN,
                AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                        AnalyticsTracker.Attribute.SCREEN_NAME,
                        AnalyticsTracker.Screen.SETTINGS.toString()
                )
        );
        serversAdapter.refreshServers();
        // Replaces the zero placeholder from createSettingsView with the stored MyIp setting,
        // passing unknown as the default.
        externalIpValueText.setText(SettingsStore.getString(getActivity(), "MyIp", "unknown"));
        internalIpValueText.setText(SettingsStore.getCachedLocalAddress(true));
        updateFavoriteStar();
        SpeedTestApplication.getHandler().post(new Runnable(){
            @Override
            public void run() {
                tabGlowView.setGlowWidth(mbpsLayout.getWidth());
                // Every unit other than Mbps highlights the kB/s tab, so the kbps tab is never
                // chosen from the stored unit.
                if (SpeedTestApplication.instance.getSpeedUnit() == SpeedUnit.Mbps) {
                    highlightSpeedUnit(mbpsLayout);
                } else {
                    highlightSpeedUnit(kbsLayout);
                }

                // Redraws the row and the glow for the stored mode; the glow is animated in all
                // three cases.
                switch (serverSelectionMode) {
                    case Favorite:
                        highlightFavoriteRow();
                        highlightFavoriteGlow(true);
                        break;
                    case Autoselect:
                        highlightAutoSelectRow();
                        highlightAutoSelectGlow(true);
                        break;
                    case ChangeServer:
                        highlightChangeServerRow();
                        highlightChangeServerGlow(true);
                        break;
                }
            }
        });

        refreshOptInToggle();

        // Calling the scroll callback directly with the idle state fades both list glows out, as
        // if a scroll had just ended.
        onScrollStateChanged(serversList, OnScrollListener.SCROLL_STATE_IDLE);
        final AlphaAnimation animation = new AlphaAnimation(0, 1);
        animation.setDuration(200);
        SpeedTestFragment.showWithAnimation(animation, slidingPanel);
        versionTapListener.start();
        mainActivityHelper.show();
        // Paired with removeListener in onPause, so onUpdate only arrives while the fragment is
        // resumed.
        serverManager.addListener(this);
        // Shows the ping-distance notice in the header only while the server manager reports that
        // it is still searching.
        showPingSelectionMessage();
    }

    /**
     * Sets the toggle from the scheduler's enabled state, then raises toggleInitialized so later
     * changes reach the scheduler through onCheckedChanged.
     */
    private void refreshOptInToggle() {
        userOptInToggle.setChecked(bgReportManager.isEnabled());
        toggleInitialized = true;
    }

    /**
     * Stores the toggle state as the user's opt-in, but only once refreshOptInToggle has run;
     * buttons with any other id are ignored by the switch.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (toggleInitialized) {
            switch (buttonView.getId()) {
                case R.id.userOptInToggle:
                    bgReportManager.setUserOptIn(userOptInToggle.isChecked());
                    break;
            }
        }
    }

    /**
     * Shows the highlighted star only when a current server exists and its id equals the
     * favorite's id; a missing current server or missing favorite gives the plain star. It then
     * refreshes the server details. Before onCreateView or after onDestroyView it does nothing at
     * all.
     */
    private void updateFavoriteStar() {
        if (viewCreated) {
            ServerInfo favoriteServer = serverManager.getFavoriteServer();
            ServerInfo currentServer = serverManager.getSelection().getServer();
            if (currentServer != null) {
                if (favoriteServer != null && currentServer.getId() == favoriteServer.getId()) {
                    favoriteServerIcon.setImageResource(R.drawable.settings_ic_star_highlighted);
                } else {
                    favoriteServerIcon.setImageResource(R.drawable.settings_ic_star);
                }
            } else {
                favoriteServerIcon.setImageResource(R.drawable.settings_ic_star);
            }
            showServerDetails(currentServer);
        }
    }

    /**
     * Falls back to the not_set string when the name or sponsor is null. With a null server, both
     * labels keep their previous text.
     */
    private void showServerDetails(ServerInfo currentServer) {
        if(currentServer != null) {
            if (currentServer.getName() != null) {
                cityText.setText(currentServer.getName());
            } else {
                cityText.setText(R.string.not_set);
            }
            if (currentServer.getSponsor() != null) {
                providerText.setText(currentServer.getSponsor());
            } else {
                providerText.setText(R.string.not_set);
            }
        }
    }

    /**
     * Inflates the settings page, stores its rows, tabs, glows and labels in fields, and gives
     * each its idle colours. It wires the click, touch and checked listeners to this fragment; it
     * must run before anything reads those fields.
     */
    private View createSettingsView(){
        View settings = LayoutInflater.from(getActivity()).inflate(R.layout.settings, null);

        cityText = (TextView) settings.findViewById(R.id.cityText);
        cityText.setTextColor(WHITE);
        providerText = (TextView) settings.findViewById(R.id.providerText);
        providerText.setTextColor(WHITE);

        currentServerLayout = (RelativeLayout) settings.findViewById(R.id.currentServerLayout);
        currentServerInfoLayout = (RelativeLayout) settings.findViewById(R.id.currentServerInfoLayout);
        currentServerInfoLayout.setBackgroundColor(TRANSLUCENT_BLACK);

        changeServerLayout = (RelativeLayout) settings.findViewById(R.id.changeServerLayout);
        changeServerLayout.setBackgroundColor(TRANSLUCENT_BLACK);

        autoSelectLayout = (RelativeLayout) settings.findViewById(R.id.autoSelectLayout);
        autoSelectLayout.setBackgroundColor(TRANSLUCENT_BLACK);

        favoriteServerIcon = (ImageView)currentServerInfoLayout.findViewById(R.id.favoriteServerIcon);
        favoriteServerIcon.setImageResource(R.drawable.settings_ic_star);
        changeServerIcon = (ImageView)changeServerLayout.findViewById(R.id.change_server_icon);
        changeServerIcon.setImageResource(R.drawable.settings_ic_change_server);
        autoSelectIcon = (ImageView)autoSelectLayout.findViewById(R.id.autoSelectIcon);
        autoSelectIcon.setImageResource(R.drawable.settings_ic_auto_select);

        changeServerText = (TextView) changeServerLayout.findViewById(R.id.changeServerText);
        changeServerText.setTextColor(COLOR_CYAN);

        autoSelectText = (TextView) autoSelectLayout.findViewById(R.id.autoSelectText);
        autoSelectText.setTextColor(COLOR_CYAN);

        unitLayout = (LinearLayout) settings.findViewById(R.id.unitLayout);

        kbpsLayout = (RelativeLayout) settings.findViewById(R.id.kbpsLayout);
        kbpsLayout.setBackgroundColor(TRANSLUCENT_BLACK);
        kbpsLayout.setOnClickListener(this);

        mbpsLayout = (RelativeLayout) settings.findViewById(R.id.mbpsLayout);
        mbpsLayout.setBackgroundColor(TRANSLUCENT_BLACK);
        mbpsLayout.setOnClickListener(this);

        kbsLayout = (RelativeLayout) settings.findViewById(R.id.kbsLayout);
        kbsLayout.setBackgroundColor(TRANSLUCENT_BLACK);
        kbsLayout.setOnClickListener(this);

        kbpsText = (TextView) settings.findViewById(R.id.kbpsText);
        kbpsText.setTextColor(COLOR_GREEN);
        mbpsText = (TextView) settings.findViewById(R.id.mbpsText);
        mbpsText.setTextColor(COLOR_GREEN);
        kbsText = (TextView) settings.findViewById(R.id.kbsText);
        kbsText.setTextColor(COLOR_GREEN);

        tabGlowView = (GlowView) settings.findViewById(R.id.tabGlowView);
        tabGlowView.loadBitmaps(GlowView.GlowStyle.tab);
        tabGlowView.setDuration(250);;

        currentServerGlowView = (GlowView) settings.findViewById(R.id.currentServerGlowView);
        currentServerGlowView.loadBitmaps(GlowView.GlowStyle.tab);
        currentServerGlowView.setDuration(250);;

        currentServerText = (O2TextView) settings.findViewById(R.id.currentServerText);
        currentServerText.setTextColor(WHITE);

        TextView displaySpeedsInText = (TextView) settings.findViewById(R.id.displaySpeedsInText);
        displaySpeedsInText.setTextColor(WHITE);

        TextView externalIpText = (TextView) settings.findViewById(R.id.externalIpText);
        externalIpText.setTextColor(WHITE);
        TextView internalIpText = (TextView) settings.findViewById(R.id.internalIpText);
        internalIpText.setTextColor(WHITE);

        TextView optInDescription = (TextView) settings.findViewById(R.id.userOptInDescriptionText);
        optInDescription.setTextColor(WHITE);
        // Sets the opt-in description and makes its links clickable; an IndexOutOfBoundsException
        // thrown here is logged, and building the page carries on.
        try {
            optInDescription.setText(R.string.user_opt_in_text);
            optInDescription.setMovementMethod(LinkMovementMethod.getInstance());
        } catch (IndexOutOfBoundsException e) {
            DevMetrics.logError("Settings", "Failed to set bgr learn more", LogFormat.describeException(e, "null"));
        }

        userOptInToggle = (ToggleButton) settings.findViewById(R.id.userOptInToggle);
        userOptInToggle.setOnCheckedChangeListener(this);

        internalIpValueText = (TextView) settings.findViewById(R.id.internalIpValueText);
        internalIpValueText.setTextColor(WHITE);
        // Zero placeholders, shown until onResume writes the real addresses.
        internalIpValueText.setText("000.000.000.000");
        externalIpValueText = (TextView) settings.findViewById(R.id.externalIpValueText);
        externalIpValueText.setTextColor(WHITE);
        externalIpValueText.setText("000.000.000.000");

        // Touch listeners rather than click listeners, so onTouch can highlight a row on press and
        // act on release.
        changeServerLayout.setOnTouchListener(this);
        autoSelectLayout.setOnTouchListener(this);
        currentServerInfoLayout.setOnTouchListener(this);
        currentVersionText = (TextView) settings.findViewById(R.id.currentVersionText);
        // The version label only gets its click listener in VersionTapListener.start, which
        // onResume calls.
        versionTapListener = new VersionTapListener(new VersionProvider(getActivity()), currentVersionText);

        View bottomLayoutView = settings.findViewById(R.id.bottomLayoutView);
        // Pins the bottom block 46 dp above the page height value.
        SpeedTestApplication.setTopMargin(SpeedTestApplication.instance.getOrientation() - SpeedTestApplication.dpToPx(46), bottomLayoutView, true);

        TextView aboutSpeedtest = (TextView) settings.findViewById(R.id.aboutSpeedtest);

        // The about link is built only when the object under serviceRegister.VpnOfferManager
        // reports isEffective; otherwise the about text is cleared.
        boolean aboutSpeedtestDisable = !((StateFlags) ServiceLocatorProvider.getServiceLocator(getActivity()).get("serviceRegister.VpnOfferManager")).isEffective();

        if (!aboutSpeedtestDisable) {
            currentVersionText.setGravity(Gravity.RIGHT);
            UrlParamBuilder urlBuilder = new UrlParamBuilder(getActivity());
            aboutSpeedtest.setVisibility(View.VISIBLE);

            Spanned aboutSpeedtestText;
            // Html.fromHtml takes a mode flag from API 24 on; older releases only have the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // The link text is the label's own text from the layout, and the target is the
                // about page URL format string passed through UrlParamBuilder.
                aboutSpeedtestText = Html.fromHtml(formatLink(
                        aboutSpeedtest.getText().toString(),
                        urlBuilder.buildExternalUrl(getActivity().getString(R.string.about_page_url_fmt))),
                        Html.FROM_HTML_MODE_LEGACY);
            } else {
                //noinspection deprecation
                aboutSpeedtestText = Html.fromHtml(formatLink(
                        aboutSpeedtest.getText().toString(),
                        urlBuilder.buildExternalUrl(getActivity().getString(R.string.about_page_url_fmt))));
            }

            aboutSpeedtest.setText(aboutSpeedtestText);
            aboutSpeedtest.setMovementMethod(LinkMovementMethod.getInstance());
        }

        if (aboutSpeedtestDisable) {
            aboutSpeedtest.setText(null);
        }

        return settings;
    }

    /**
     * Inflates the servers page and binds the list to the adapter built in onCreate. It registers
     * this fragment as the scroll listener so the top and bottom glows follow the list position.
     * The back button slides the panel back to the settings page.
     */
    private View createServersView(){
        View servers = LayoutInflater.from(getActivity()).inflate(R.layout.servers, null);
        TextView changeYourServerText = (TextView) servers.findViewById(R.id.changeYourServerText);
        changeYourServerText.setTextColor(WHITE);

        topGlowView = (GlowView) servers.findViewById(R.id.topGlowView);
        topGlowView.loadBitmaps(GlowView.GlowStyle.list);
        topGlowView.setGlowWidth(SpeedTestApplication.instance.getDisplayWidth());

        bottomGlowView = (GlowView) servers.findViewById(R.id.bottomGlowView);
        bottomGlowView.loadBitmaps(GlowView.GlowStyle.listRotated);

        serversList = (ListView) servers.findViewById(R.id.serversList);
        serversList.setAdapter(serversAdapter);
        ViewCompat.setOverScrollMode(serversList, 2);

        serversList.setOnScrollListener(this);

        float density = getResources().getDisplayMetrics().density;
        // On displays whose density is exactly 0.75, the list's bottom margin grows by 2 px.
        if (density == 0.75) {
            ((ViewGroup.MarginLayoutParams) serversList.getLayoutParams()).bottomMargin += 2;
        }

        Button back = (Button) servers.findViewById(R.id.backButton);
        back.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                hideSettingsPanel();
            }
        });
        return servers;
    }

    /**
     * Shows both edge glows while a finger drags the list and fades them out when scrolling stops;
     * the fling state leaves them unchanged.
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        switch (scrollState) {
            case SCROLL_STATE_IDLE:
                topGlowView.fadeOut();
                bottomGlowView.fadeOut();
                break;
            case SCROLL_STATE_TOUCH_SCROLL:
                topGlowView.fadeIn();
                bottomGlowView.fadeIn();
                break;
        }
    }

    /**
     * Uses the adapter's cached row views. The top glow shows when the first visible row's top is
     * above 0, meaning it is partly scrolled off. The bottom glow shows when the last visible row
     * extends past the list's height or is not the adapter's final item; for example, with 20
     * items and row 7 last visible, 7 != 19. A row with no cached view hides that glow.
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int firstPosition = view.getFirstVisiblePosition();
        int lastPosition = view.getLastVisiblePosition();

        View firstItemView = serversAdapter.getCachedView(firstPosition);
        if (firstItemView != null) {
            int topY = firstItemView.getTop();
            if (topY < 0) {
                topGlowView.setGlowVisible(true, true);
            } else {
                topGlowView.setGlowVisible(false, true);
            }
        } else {
            topGlowView.setGlowVisible(false, true);
        }

        View lastItemView = serversAdapter.getCachedView(lastPosition);
        if (lastItemView != null) {
            int topY = lastItemView.getTop();
            int bottomY = topY + lastItemView.getHeight();
            if (bottomY > view.getHeight() || lastPosition != serversAdapter.getCount() - 1) {
                bottomGlowView.setGlowVisible(true, true);
            } else {
                bottomGlowView.setGlowVisible(false, true);
            }
        } else {
            bottomGlowView.setGlowVisible(false, true);
        }
    }

    /**
     * Receives clicks from the three speed unit tabs. Only the Mbps and kB/s tabs are logged to
     * analytics; every click then goes to highlightSpeedUnit, which ignores views other than the
     * tabs.
     */
    @Override
    public void onClick(View view) {

        if (view == mbpsLayout) {
            analytics.trackEvent(
                    AnalyticsTracker.Event.CHANGE_DISPLAY_SPEED,
                    AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                            AnalyticsTracker.Attribute.DISPLAY_SPEED,
                            SpeedUnit.Mbps.toString()
                    )
            );
        } else if (view == kbsLayout) {
            analytics.trackEvent(
                    AnalyticsTracker.Event.CHANGE_DISPLAY_SPEED,
                    AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                            AnalyticsTracker.Attribute.DISPLAY_SPEED,
                            SpeedUnit.kBps.toString()
                    )
            );
        }

        highlightSpeedUnit(view);
    }

    /**
     * Moves the tab glow under the chosen tab and recolours the labels: green for the chosen tab,
     * orange for the rest. The glow is the tab width plus 46 dp. Its offset is 23 dp minus half
     * that buffer, which is 0 for Mbps; the other tabs add the Mbps tab width. Example at 2 px per
     * dp with a 300 px Mbps tab: Mbps offset is 46 - 46 = 0, kB/s offset is 46 + 300 - 46 = 300.
     * Only the Mbps and kB/s tabs store a unit; kbps only changes colours.
     */
    public void highlightSpeedUnit(View view){
        if(view == kbpsLayout || view == mbpsLayout || view == kbsLayout) {
            int glowWidthBuffer = SpeedTestApplication.dpToPx(46);
            int leftEdgeBuffer = SpeedTestApplication.dpToPx(23);
            tabGlowView.setGlowWidth(view.getWidth() + glowWidthBuffer);
            if(view == mbpsLayout){
                tabGlowView.setGlowLeftOffset(leftEdgeBuffer - glowWidthBuffer/2);
            } else {
                tabGlowView.setGlowLeftOffset(leftEdgeBuffer + mbpsLayout.getWidth() - glowWidthBuffer/2);
            }
            kbpsText.setTextColor(COLOR_ORANGE);
            mbpsText.setTextColor(COLOR_ORANGE);
            kbsText.setTextColor(COLOR_ORANGE);
            if(view == kbpsLayout){
                kbpsText.setTextColor(COLOR_GREEN);
            } else if(view == mbpsLayout){
                mbpsText.setTextColor(COLOR_GREEN);
                setSpeedUnitMbps();
            } else if(view == kbsLayout){
                kbsText.setTextColor(COLOR_GREEN);
                setSpeedUnitKbps();
            }
            // The glow is first hidden with the animate flag off and then shown with it on, so the
            // reveal starts from hidden on every tap, even on the tab already chosen.
            tabGlowView.setGlowVisible(false, false);
            tabGlowView.setGlowVisible(true, true);
        }
    }

    /**
     * Returns true only when the servers page was showing, after starting the slide back to
     * settings; otherwise it returns false and changes nothing.
     */
    @Override
    public boolean isAvailable() {
        if (serversPanelVisible) {
            hideSettingsPanel();
            return true;
        }
        return false;
    }

    /**
     * A press highlights the touched row and a release acts on it. Returning true consumes every
     * event, which Android requires on ACTION_DOWN for the matching ACTION_UP to be delivered to
     * this listener.
     */
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (view == changeServerLayout) {
                    highlightChangeServerRow();
                } else if (view == autoSelectLayout) {
                    highlightAutoSelectRow();
                } else if (view == currentServerInfoLayout) {
                    highlightFavoriteRow();
                }
                break;
            case MotionEvent.ACTION_UP:
                handleTouchRelease(view, false);
                break;
        }

        return true;
    }

    /**
     * Change server opens the servers page unless byPassHiding is set (onTouch always passes
     * false). It drops the press highlight when that mode is not already chosen, since the real
     * choice happens in onServerClick. Auto-select always switches to Autoselect. The current
     * server row toggles: in Favorite mode it unsets the favorite and falls back to Autoselect,
     * otherwise it saves the current server as the favorite.
     */
    private void handleTouchRelease(View view, boolean byPassHiding) {
        if (view == changeServerLayout) {
            if (serverSelectionMode != ServerSelectionMode.ChangeServer) {
                resetChangeServerRow();
            }
            if (!byPassHiding) {
                showSettingsPanel();
            }
        } else if (view == autoSelectLayout) {
            resetFavoriteRow();
            resetChangeServerRow();
            serverSelectionMode = ServerSelectionMode.Autoselect;
            highlightAutoSelectRow();
            highlightAutoSelectGlow(true);
            selectAutoServer();
        } else if (view == currentServerInfoLayout) {
            resetAutoSelectRow();
            resetChangeServerRow();
            if (serverSelectionMode == ServerSelectionMode.Favorite) {
                serverSelectionMode = ServerSelectionMode.Autoselect;
                resetFavoriteRow();
                highlightAutoSelectRow();
                highlightAutoSelectGlow(true);
                unsetPreferredServer();
            } else {
                serverSelectionMode = ServerSelectionMode.Favorite;
                highlightFavoriteRow();
                highlightFavoriteGlow(true);
                selectPreferredServer();
            }
        }
    }

    /**
     * Slides to the servers page, then 500 ms later makes both shadows visible and fades them in
     * over 250 ms.
     */
    private void showSettingsPanel() {
        SpeedTestApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                serversPanelVisible = true;
                slidingPanel.smoothScrollHorizontal(0, screenWidth);
            }
        });

        SpeedTestApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topShadowView.setVisibility(View.VISIBLE);
                bottomShadowView.setVisibility(View.VISIBLE);
                topShadowView.requestLayout();
                bottomShadowView.requestLayout();

                final AlphaAnimation animation = new AlphaAnimation(0, 1);
                animation.setDuration(250);
                topShadowView.setAnimation(animation);
                bottomShadowView.setAnimation(animation);
                animation.start();
            }
        }, 500);
    }

    /**
     * Slides back to the settings page with mirrored arguments; after 500 ms it hides the shadows
     * and runs a 250 ms fade on them.
     */
    private void hideSettingsPanel(){
        SpeedTestApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                serversPanelVisible = false;
                slidingPanel.smoothScrollHorizontal(screenWidth, -screenWidth);
            }
        });

        SpeedTestApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                topShadowView.setVisibility(View.INVISIBLE);
                bottomShadowView.setVisibility(View.INVISIBLE);
                topShadowView.requestLayout();
                bottomShadowView.requestLayout();

                final AlphaAnimation animation = new AlphaAnimation(1, 0);
                animation.setDuration(250);
                topShadowView.setAnimation(animation);
                bottomShadowView.setAnimation(animation);
                animation.start();
            }
        }, 500);
    }

    /**
     * The unit is stored from a posted runnable, so it takes effect after the current click
     * handling has returned.
     */
    private void setSpeedUnitMbps() {
        SpeedTestApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                SpeedTestApplication.instance.setSpeedUnit(SpeedUnit.Mbps);
            }
        });
    }

    private void setSpeedUnitKbps() {
        SpeedTestApplication.getHandler().post(new Runnable() {
            @Override
            public void run() {
                SpeedTestApplication.instance.setSpeedUnit(SpeedUnit.kBps);
            }
        });
    }

    /**
     * Hands server choice to automatic selection and records AUTO as the selection method before
     * sending the event.
     */
    private void selectAutoServer() {
        Log.d("SpeedTestDebug", "onAutoSelect");
        serverManager.useAutoSelection();
        analytics.setAttribute(
                AnalyticsTracker.Attribute.SERVER_SELECT_METHOD,
                AnalyticsTracker.ServerSelection.AUTO.toString());
        analytics.trackEvent(AnalyticsTracker.Event.SELECT_SERVER_AUTO);
    }

    /**
     * Saves the current server as the favorite and logs its id. With no current server, nothing is
     * saved and no event is sent; the star is lit and the saved message is shown in both cases.
     */
    private void selectPreferredServer() {
        ServerInfo info = serverManager.getSelection().getServer();
        analytics.setAttribute(
                AnalyticsTracker.Attribute.SERVER_SELECT_METHOD,
                AnalyticsTracker.ServerSelection.PREFERRED.toString());

        if (info != null) {
            serverManager.saveFavoriteServer(info.getId());
            analytics.trackEvent(
                    AnalyticsTracker.Event.SET_PREFERRED_SERVER,
                    AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                            AnalyticsTracker.Attribute.SERVER_ID,
                            info.getId()
                    )
            );
        }
        favoriteServerIcon.setImageResource(R.drawable.settings_ic_star_highlighted);
        showStatusMessage(getString(R.string.saved_as_preferred_server));
    }

    /**
     * Saves -1 as the favorite id, records SELECTED as the selection method, and shows the unset
     * message first.
     */
    private void unsetPreferredServer() {
        showStatusMessage(getString(R.string.preferred_server_unset));
        serverManager.saveFavoriteServer(-1);
        analytics.setAttribute(
                AnalyticsTracker.Attribute.SERVER_SELECT_METHOD,
                AnalyticsTracker.ServerSelection.SELECTED.toString());

        analytics.trackEvent(
                AnalyticsTracker.Event.UNSET_PREFERRED_SERVER
        );
    }

    /**
     * Called when a server in the list is picked: it logs the pick, selects the server in the
     * manager and redraws the list. The mode becomes ChangeServer even when the picked server is
     * the favorite; in that case the favorite row is lit instead of the change row. Glows are
     * drawn without animation here. Finally the star and details are refreshed and the panel
     * slides back.
     */
    @Override
    public void onServerClick(ServerInfo info) {
        analytics.setAttribute(
                AnalyticsTracker.Attribute.SERVER_SELECT_METHOD,
                AnalyticsTracker.ServerSelection.SELECTED.toString());

        analytics.trackEvent(
                AnalyticsTracker.Event.SELECT_SERVER,
                AnalyticsTracker.AttributeMapFactory.buildAttributeMap(
                        AnalyticsTracker.Attribute.SERVER_ID,
                        info.getId()
                )
        );

        serverManager.selectServer(info.getId());
        serversAdapter.notifyDataSetChanged();
        ServerInfo favorite = serverManager.getFavoriteServer();

        serverSelectionMode = ServerSelectionMode.ChangeServer;
        resetAutoSelectRow();
        resetChangeServerRow();
        resetFavoriteRow();

        if (favorite != null && favorite.getId() == info.getId()) {
            highlightFavoriteRow();
            highlightFavoriteGlow(false);
        } else {
            highlightChangeServerRow();
            highlightChangeServerGlow(false);
        }

        updateFavoriteStar();
        hideSettingsPanel();
    }

    private void highlightFavoriteRow() {
        cityText.setTextColor(COLOR_GREEN);
        providerText.setTextColor(COLOR_GREEN);
        favoriteServerIcon.setImageResource(R.drawable.settings_ic_star_highlighted);
    }

    /**
     * Gives the current server row a black background and a glow as wide as the row plus 46 dp, at
     * offset 23 dp - 23 dp = 0, so the glow starts at the row's left edge.
     */
    private void highlightFavoriteGlow(boolean animate) {
        currentServerInfoLayout.setBackgroundColor(BLACK);
        int glowWidthBuffer = SpeedTestApplication.dpToPx(46);
        int leftEdgeBuffer = SpeedTestApplication.dpToPx(23);
        currentServerGlowView.setGlowWidth(currentServerInfoLayout.getWidth() + glowWidthBuffer);
        currentServerGlowView.setGlowLeftOffset(leftEdgeBuffer - glowWidthBuffer/2);
        currentServerGlowView.setGlowVisible(true, animate);
    }


    /**
     * Each reset method restores a row's translucent background, idle text colour and plain icon.
     * The matching highlight methods change only text and icon; the glow methods change the
     * background.
     */
    private void resetFavoriteRow() {
        currentServerInfoLayout.setBackgroundColor(TRANSLUCENT_BLACK);
        cityText.setTextColor(WHITE);
        providerText.setTextColor(WHITE);
        favoriteServerIcon.setImageResource(R.drawable.settings_ic_star);
    }

    private void highlightChangeServerRow() {
        changeServerText.setTextColor(COLOR_GREEN);
        changeServerIcon.setImageResource(R.drawable.settings_ic_change_server_highlighted);
    }

    private void resetChangeServerRow() {
        changeServerLayout.setBackgroundColor(TRANSLUCENT_BLACK);
        changeServerText.setTextColor(COLOR_CYAN);
        changeServerIcon.setImageResource(R.drawable.settings_ic_change_server);
    }

    /**
     * The offset adds the current server and auto-select row widths, placing the glow after those
     * two rows. Example at 2 px per dp with 200 px rows: width is 292 and offset is 46 + 200 + 200
     * - 46 = 400.
     */
    private void highlightChangeServerGlow(boolean animate) {
        changeServerLayout.setBackgroundColor(BLACK);
        int glowWidthBuffer = SpeedTestApplication.dpToPx(46);
        int leftEdgeBuffer = SpeedTestApplication.dpToPx(23);
        currentServerGlowView.setGlowWidth(changeServerLayout.getWidth() + glowWidthBuffer);
        currentServerGlowView.setGlowLeftOffset(leftEdgeBuffer + currentServerInfoLayout.getWidth() + autoSelectLayout.getWidth() - glowWidthBuffer/2);
        currentServerGlowView.setGlowVisible(true, animate);
    }

    /**
     * Same sizing as the other row glows, offset by the current server row width, so the glow
     * starts where that row ends.
     */
    private void highlightAutoSelectGlow(boolean animate) {
        autoSelectLayout.setBackgroundColor(BLACK);
        int glowWidthBuffer = SpeedTestApplication.dpToPx(46);
        int leftEdgeBuffer = SpeedTestApplication.dpToPx(23);
        currentServerGlowView.setGlowWidth(autoSelectLayout.getWidth() + glowWidthBuffer);
        currentServerGlowView.setGlowLeftOffset(leftEdgeBuffer + currentServerInfoLayout.getWidth() - glowWidthBuffer/2);
        currentServerGlowView.setGlowVisible(true, true);
    }

    private void highlightAutoSelectRow() {
        autoSelectText.setTextColor(COLOR_GREEN);
        autoSelectIcon.setImageResource(R.drawable.settings_ic_auto_select_highlighted);
    }

    private void resetAutoSelectRow() {
        autoSelectLayout.setBackgroundColor(TRANSLUCENT_BLACK);
        autoSelectText.setTextColor(COLOR_CYAN);
        autoSelectIcon.setImageResource(R.drawable.settings_ic_auto_select);
    }

    /**
     * Wraps the title in an HTML anchor: formatLink("About", "u") gives <a href="u">About</a>.
     */
    private String formatLink(String title, String url) {
        return String.format("<a href=\"%s\">%s</a>", url, title);
    }

    /**
     * Shows the status at once in bold green. After 1000 ms it fades the label to 30 percent over
     * 500 ms; when that fade ends it restores the current server heading in light white and fades
     * back to full over 500 ms, about 2 s in total. Each call schedules its own runnable, and
     * clearAnimation drops any fade still running on the label.
     */
    private void showStatusMessage(String status){
        SpeedTestApplication.getHandler().postDelayed(new Runnable(){
            @Override
            public void run() {
                final AlphaAnimation alphaAnimation = new AlphaAnimation(1, .3f);
                alphaAnimation.setDuration(500);
                alphaAnimation.setAnimationListener(new AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        final AlphaAnimation alphaAnimation = new AlphaAnimation(.3f, 1);
                        alphaAnimation.setDuration(500);
                        currentServerText.clearAnimation();
                        currentServerText.setAnimation(alphaAnimation);
                        currentServerText.setText(R.string.current_server_uppercase);
                        currentServerText.applyFont(new FontRequest(DinFonts.dinLight));
                        currentServerText.setTextColor(WHITE);
                        alphaAnimation.start();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                });
                currentServerText.clearAnimation();
                currentServerText.setAnimation(alphaAnimation);
                alphaAnimation.start();
            }
        }, 1000);
        // These lines run before the delayed runnable, so the status text appears immediately.
        currentServerText.applyFont(new FontRequest(DinFonts.dinBold));
        currentServerText.setText(status);
        currentServerText.setTextColor(COLOR_GREEN);
    }

    /**
     * Also shows the ping-distance notice, as onResume does.
     */
    @Override
    public void onStart3() {
        showPingSelectionMessage();
    }

    @Override
    public void onStop3() {

    }

    /**
     * ServerManager listener callback: redraws the list, then the star and details, from the
     * manager's current state.
     */
    @Override
    public void onUpdate() {
        serversAdapter.notifyDataSetChanged();
        updateFavoriteStar();
        Log.d("SpeedTestDebug", "SpeedTestPrepareEngineDelegate:speedTestReady");
    }

    private void showPingSelectionMessage() {
        if (serverManager.isSearching()) {
            showStatusMessage(getString(R.string.selecting_by_ping_distance));
        }
    }

    /**
     * Reveals the full app version on the label after five taps, where each tap follows the one
     * before it within 2000 ms. start refreshes the text and attaches the listener, and stop
     * detaches it. Once unlocked, the listener stays unlocked for the life of the object.
     */
    protected static class VersionTapListener implements OnClickListener {
        private final VersionProvider versionInfo;
        private final TextView versionTextView;

        private boolean unlocked = false;

        private static final int tapCount = 5;
        private static final long tapTimeout = 2000;

        /**
         * Tap times, newest first; onClick prunes entries that are too far from the tap after
         * them.
         */
        private LinkedList<Long> tapTimes = new LinkedList<>();

        public VersionTapListener(VersionProvider versionInfo, TextView versionTextView) {
            this.versionInfo = versionInfo;
            this.versionTextView = versionTextView;
        }

        public void start() {
            updateVersionText();
            versionTextView.setOnClickListener(this);
        }

        public void stop() {
            versionTextView.setOnClickListener(null);
        }

        /**
         * Adds the tap time at the head, then walks from newest to oldest. The new tap always
         * counts itself because its gap is 0. An older entry counts when it is within 2000 ms of
         * the last counted tap; otherwise it is removed and the next entry is compared with the
         * same tap. Example: taps at 0, 500, 1000, 1500 and 2000 ms are 500 ms apart, so the fifth
         * tap reaches count 5, clears the list and unlocks. A tap at 5000 after one at 1000 drops
         * the old entry and counts 1.
         */
        @Override
        public void onClick(View v) {
            long last = getClock().getElapsedRealtime();
            long previous = last;

            tapTimes.addFirst(last);

            int count = 0;

            // Counts consecutive taps that each follow the previous one within the timeout
            ListIterator<Long> iter = tapTimes.listIterator();
            // Stops after five counted taps, so entries older than those five are left in the
            // list.
            while (iter.hasNext() && count < tapCount) {
                previous = iter.next();
                if (last - previous <= tapTimeout) {
                    ++count;
                    last = previous;
                } else {
                    iter.remove();
                }
            }

            if (count == tapCount) {
                tapTimes.clear();
                unlocked = true;
                updateVersionText();
            }
        }

        /**
         * Debug builds and unlocked listeners show getAppVersion; all others show getVersionName.
         */
        private void updateVersionText() {
            if (isDebugBuild() || unlocked) {
                versionTextView.setText(versionInfo.getAppVersion().getVersion());
            } else {
                versionTextView.setText(versionInfo.getVersionName().getVersion());
            }
        }

        /**
         * Returns false here; subclasses can override this, and getClock below, to change the
         * build check and the time source.
         */
        protected boolean isDebugBuild() {
            return false;
        }

        protected RealtimeClock getClock() {
            return RealtimeClock.getInstance();
        }
    }
}
