/*
 * Declares setters, most with matching getters, for seven config values, plus listener
 * registration. Most listeners receive the provider itself, while count listeners receive the
 * Integer. Which listener fires on which change is left to the implementation.
 */
package com.dranenor.speedtestengine.config;

import com.dranenor.framework.Listener;
import com.dranenor.speedtestcommon.analytics.AnalyticsFlag;
import com.dranenor.speedtestengine.ServerEndpoint;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportSettings;

import java.util.List;

/**
 * The latest values of the config reply outside the test session config, each with its
 * listeners (speedtest.app.ConfigRepository).
 */
public interface ConfigProvider {
    void setClientSettings(ClientSettings settings);

    ClientSettings getClientSettings();

    void addConfigListener(Listener<ConfigProvider> listener);

    void removeConfigListener(Listener<ConfigProvider> listener);

    void setConnectionMode(ConnectionMode mode);

    ConnectionMode getConnectionMode();

    void addErrorListener(Listener<ConfigProvider> listener);

    void setCount(Integer count);

    void addCountListener(Listener<Integer> listener);

    void setAnalytics(AnalyticsFlag flag);

    AnalyticsFlag getAnalytics();

    /**
     * AnalyticsTrackerFactory.registerForConfig listens here and reads getAnalytics, treating a
     * null flag as AppsFlyer off.
     */
    void addSpeedListener(Listener<ConfigProvider> listener);

    void setBgReports(BackgroundReportSettings settings);

    BackgroundReportSettings getBgReports();

    void addRefreshListener(Listener<ConfigProvider> listener);

    List<ServerEndpoint> getServers();

    void setServers(List<ServerEndpoint> servers);

    void setMapStyleConfig(MapStyleConfig style);

    MapStyleConfig getMapStyleConfig();

    void addLocationListener(Listener<ConfigProvider> listener);

    void removeLocationListener(Listener<ConfigProvider> listener);
}
