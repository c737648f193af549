/*
 * Shows a coverage map once a map style config is available, either at view creation or later
 * through a one-shot config listener. A style that disallows labels gets a device-incompatible
 * notice instead of the map; otherwise CoverageMapManager is started with the carrier list, the IP
 * location and the style, and the background-report prompt is evaluated. Each fragment lifecycle
 * call is forwarded to MapView after super. The configListener field marks which listener is still
 * live; clearing it in onDestroyView makes a late config touch no views.
 */
package com.dranenor.speedtest.softfacade.fragments;

import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;

import com.mapbox.mapboxsdk.Mapbox;
import com.mapbox.mapboxsdk.geometry.LatLng;
import com.mapbox.mapboxsdk.maps.MapView;
import com.dranenor.framework.Listener;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.app.AppComponentProvider;
import com.dranenor.speedtest.coverage.CoverageMapManager;
import com.dranenor.speedtest.userprompt.ReportPromptManager;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.ServerEndpoint;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;

import java.util.LinkedList;
import java.util.List;

import org.zwanoo.android.speedtesu.R;

import static com.dranenor.speedtestcommon.analytics.AnalyticsTracker.AttributeMapFactory.buildAttributeMap;

public class CoverageFragment extends BaseSpeedTestFragment {

    /**
     * One-shot: unregisters on its first event and acts only if it is still the fragment's current
     * listener.
     */
    private class ConfigListener implements Listener<ConfigProvider> {

        private final ConfigProvider config;

        public ConfigListener(ConfigProvider config) {
            this.config = config;
        }

        public void register() {
            config.addLocationListener(this);
        }

        @Override
        public void onEvent(ConfigProvider configProvider) {
            // Removed before the check, so a listener that is no longer current also stops
            // receiving events.
            config.removeLocationListener(this);
            if (configListener == this) {
                MapStyleConfig mapStyleConfig = configProvider.getMapStyleConfig();
                mapView.setStyleUrl(mapStyleConfig.getStyleUrl());
                showCoverage(mapStyleConfig);
            }
        }
    }

    private View configLoadingView;
    private MapView mapView;
    private Spinner carrierSpinner;
    private CoverageMapManager coverageController;
    private View deviceIncompatibleView;
    private View aboutCoverageView;
    private ConfigProvider configStore;
    private ReportPromptManager userPromptHelper;
    private BackgroundReportScheduler bgReportManager;
    private AnalyticsTracker analytics;
    private ConfigListener configListener;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setFragmentSlot3(this);

        // Mapbox must be initialised with the access token before the MapView is inflated in
        // onCreateView.
        Mapbox.getInstance(getActivity(), getString(R.string.mb_access_token));

        AppComponentProvider app = SpeedTestApplication.getAppOf(getActivity());
        configStore = app.getConfigStore();
        userPromptHelper = app.getPromptManager();
        // Looked up by string key and cast; the app must have registered that service.
        bgReportManager = (BackgroundReportScheduler)app.get("serviceRegister.BGReportManager");
        analytics = app.getAnalyticsSink();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The superclass view is not used; this fragment inflates its own layout.
        super.onCreateView(inflater, container, savedInstanceState);
        View v = inflater.inflate(R.layout.coverage, container, false);

        configLoadingView = v.findViewById(R.id.configLoading);
        deviceIncompatibleView = v.findViewById(R.id.deviceIncompatible);

        aboutCoverageView = v.findViewById(R.id.aboutCoverage);
        aboutCoverageView.setOnClickListener(aboutClickListener);

        mapView = (MapView) v.findViewById(R.id.mapView);
        // MapView needs its lifecycle forwarded, starting with onCreate and the saved state.
        mapView.onCreate(savedInstanceState);

        carrierSpinner = (Spinner)v.findViewById(R.id.carriers);
        // A controller per view; onDestroyView stops it.
        coverageController = new CoverageMapManager(userPromptHelper);

        final MapStyleConfig mapStyleConfig = configStore.getMapStyleConfig();
        // When the style arrives later through the listener, the listener sets the style URL
        // before showCoverage runs.
        if (mapStyleConfig == null) {
            // No config loaded yet, wait for it
            configListener = new ConfigListener(configStore);
            configListener.register();
        } else {
            // Set style URL before the map view has started
            mapView.setStyleUrl(mapStyleConfig.getStyleUrl());
            showCoverage(mapStyleConfig);
        }

        return v;
    }

    private void showCoverage(MapStyleConfig mapStyleConfig) {
        // No labels: only the incompatible notice is shown, and no analytics, map start or report
        // prompt follows.
        if (!mapStyleConfig.isShowLabels()) {
            setViewVisible(deviceIncompatibleView, true);
            mapView.setVisibility(View.GONE);
            carrierSpinner.setVisibility(View.GONE);
            return;
        }
        // With false this only hides both overlay views; nothing is made visible.
        setViewVisible(configLoadingView, false);

        analytics.trackEvent(AnalyticsTracker.Event.OPEN_SCREEN, buildAttributeMap(
           Attribute.SCREEN_NAME, AnalyticsTracker.Screen.COVERAGE_MAP.toString()));

        Location location = NetworkLocationManager.getInstance().getIpLocation();
        // The IP location may be missing, in which case the controller gets null.
        LatLng ipLocation = (location != null) ? new LatLng(location) : null;
        List<ServerEndpoint> servers = configStore.getServers();
        coverageController.start(
            getActivity(),
            carrierSpinner, 
            mapView,
            extractCarrierIds(servers),
            analytics,
            mapStyleConfig,
            ipLocation);

        // The first server's host and path are recorded as the active carrier id and name; nothing
        // is recorded for an empty list.
        if (!servers.isEmpty()) {
            analytics.setAttributes(buildAttributeMap(
                    Attribute.COVERAGE_ACTIVE_CARRIER_ID, servers.get(0).getHost(),
                    Attribute.COVERAGE_ACTIVE_CARRIER_NAME, servers.get(0).getPath()));
        }

        showReport(bgReportManager, mapStyleConfig);
    }

    private View.OnClickListener aboutClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // When background reports are on, a short explanation is shown; otherwise the user is
            // prompted to enable them.
            if (bgReportManager.isEnabled()) {
                String title = getResources().getString(R.string.coverage_about_title);
                String msg = getResources().getString(R.string.coverage_about_body);
                userPromptHelper.onFeedbackMessageWithKey(title, msg);
            } else {
                userPromptHelper.onBackgroundReport(bgReportManager);
            }
        }
    };

    /**
     * One id per server, its host, in list order; duplicates are kept.
     */
    private List<String> extractCarrierIds(List<ServerEndpoint> servers) {
        List<String> ids = new LinkedList<>();
        for (ServerEndpoint server : servers) {
            ids.add(server.getHost());
        }

        return ids;
    }

    private void showReport(BackgroundReportScheduler bgReportManager, MapStyleConfig config) {
        userPromptHelper.onBackgroundReportEvaluated(bgReportManager,
                config,
                bgReportManager.getSettings());
    }

    /**
     * Both overlay views are hidden first; the boolean only decides whether visibleView is then
     * shown, with no animation.
     */
    private void setViewVisible(View visibleView, boolean animated) {
        deviceIncompatibleView.setVisibility(View.GONE);
        configLoadingView.setVisibility(View.GONE);
        if (animated) {
            visibleView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
        mapView.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        mapView.onStop();
    }

    @Override
    public void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapView.onLowMemory();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the field makes a listener still registered with the config store do nothing
        // when it fires.
        configListener = null;
        coverageController.stop();
        try {
            // A NullPointerException from MapView is logged so the rest of teardown is not
            // interrupted.
            mapView.onDestroy();
        } catch (NullPointerException e) {
            // MapView.onDestroy() may throw here
            Log.w("CoverageFragment", e.getMessage());
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // State can be saved before onCreateView has created the map view.
        if (mapView != null) {
            mapView.onSaveInstanceState(outState);
        }
    }
}
