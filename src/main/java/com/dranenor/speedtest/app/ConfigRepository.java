/*
 * Holds the app's client settings, connection mode, count, analytics flag, background report
 * settings, server list and map style config. Every setter posts a task to the TaskExecutor that
 * stores the value, and all setters except setServers then dispatch to that setting's own
 * broadcaster, so listeners run after the field is written. Getters read the fields directly and
 * return whatever the last run task stored, which is null before any set (an empty list for
 * servers). Count listeners receive the Integer itself; the other broadcasters pass the
 * repository.
 */
package com.dranenor.speedtest.app;

import com.dranenor.framework.Listener;
import com.dranenor.framework.ListenerBroadcaster;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtestcommon.analytics.AnalyticsFlag;
import com.dranenor.speedtestengine.ServerEndpoint;
import com.dranenor.speedtestengine.config.ClientSettings;
import com.dranenor.speedtestengine.config.ConfigProvider;
import com.dranenor.speedtestengine.config.ConnectionMode;
import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportSettings;

import java.util.LinkedList;
import java.util.List;

public class ConfigRepository implements ConfigProvider {

    /**
     * One broadcaster per setting. addErrorListener registers on serverListeners, addSpeedListener
     * on analyticsListeners, addRefreshListener on bgReportsListeners and the location methods on
     * extraListeners.
     */
    private final ListenerBroadcaster<ConfigProvider> configListeners = new ListenerBroadcaster<>();
    private final ListenerBroadcaster<ConfigProvider> serverListeners = new ListenerBroadcaster<>();
    private final ListenerBroadcaster<Integer> indexListeners = new ListenerBroadcaster<>();
    private final ListenerBroadcaster<ConfigProvider> analyticsListeners = new ListenerBroadcaster<>();
    private final ListenerBroadcaster<ConfigProvider> bgReportsListeners = new ListenerBroadcaster<>();
    private final ListenerBroadcaster<ConfigProvider> extraListeners = new ListenerBroadcaster<>();


    /**
     * Every setter hands its work to this executor, so a field does not change until the posted
     * task runs.
     */
    private final TaskExecutor dispatcher;

    private ClientSettings config;
    private ConnectionMode serverConfig;
    private Integer index;
    private AnalyticsFlag analytics;
    private BackgroundReportSettings bgReports;
    /**
     * Starts as an empty list, so getServers returns an empty list rather than null before
     * setServers runs.
     */
    private List<ServerEndpoint> tests = new LinkedList<>();
    private MapStyleConfig extraConfig = null;

    public ConfigRepository(TaskExecutor dispatcher)
    {
        this.dispatcher = dispatcher;
    }

    @Override
    public void setClientSettings(final ClientSettings settings)
    {
        // The value is written before dispatch, so a listener that calls getClientSettings on the
        // provider it receives sees the new settings.
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                config = settings;
                configListeners.dispatch(ConfigRepository.this);
            }
        });
    }

    @Override
    public ClientSettings getClientSettings()
    {
        // Read without posting, so a call right after setClientSettings can still return the old
        // value until the posted task has run.
        return config;
    }

    @Override
    public void addConfigListener(Listener<ConfigProvider> listener)
    {
        configListeners.addListener(listener);
    }

    @Override
    public void removeConfigListener(Listener<ConfigProvider> listener)
    {
        configListeners.removeListener(listener);
    }

    @Override
    public void setConnectionMode(final ConnectionMode config)
    {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                serverConfig = config;
                serverListeners.dispatch(ConfigRepository.this);
            }
        });
    }

    @Override
    public ConnectionMode getConnectionMode()
    {
        return serverConfig;
    }

    /**
     * Registers on the connection-mode broadcaster, which setConnectionMode notifies.
     */
    @Override
    public void addErrorListener(Listener<ConfigProvider> listener)
    {
        serverListeners.addListener(listener);
    }

    @Override
    public void setCount(final Integer count)
    {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // Unlike the other broadcasters, count listeners receive the new Integer, which
                // may be null, instead of the repository.
                index = count;
                indexListeners.dispatch(index);
            }
        });
    }

    @Override
    public void addCountListener(Listener<Integer> listener)
    {
        indexListeners.addListener(listener);
    }

    @Override
    public void setAnalytics(final AnalyticsFlag config)
    {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                analytics = config;
                analyticsListeners.dispatch(ConfigRepository.this);
            }
        });
    }

    @Override
    public AnalyticsFlag getAnalytics()
    {
        return analytics;
    }

    /**
     * Registers for the analytics flag changes that setAnalytics dispatches.
     */
    @Override
    public void addSpeedListener(Listener<ConfigProvider> listener)
    {
        analyticsListeners.addListener(listener);
    }

    @Override
    public void setBgReports(final BackgroundReportSettings config)
    {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                bgReports = config;
                bgReportsListeners.dispatch(ConfigRepository.this);
            }
        });
    }

    @Override
    public BackgroundReportSettings getBgReports()
    {
        return bgReports;
    }

    /**
     * Registers for the background report settings changes that setBgReports dispatches.
     */
    @Override
    public void addRefreshListener(Listener<ConfigProvider> listener)
    {
        bgReportsListeners.addListener(listener);
    }

    @Override
    public List<ServerEndpoint> getServers()
    {
        return tests;
    }


    @Override
    public void setServers(final List<ServerEndpoint> servers)
    {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                // The server list is stored without notifying anyone, so readers see the new list
                // only by calling getServers again.
                tests = servers;
            }
        });
    }

    @Override
    public void setMapStyleConfig(final MapStyleConfig style)
    {
        dispatcher.post(new Runnable() {
            @Override
            public void run() {
                extraConfig = style;
                extraListeners.dispatch(ConfigRepository.this);
            }
        });
    }

    @Override
    public MapStyleConfig getMapStyleConfig()
    {
        return extraConfig;
    }

    /**
     * Both location listener methods work on the map style broadcaster, which setMapStyleConfig
     * notifies.
     */
    @Override
    public void addLocationListener(Listener<ConfigProvider> listener)
    {
        extraListeners.addListener(listener);
    }

    @Override
    public void removeLocationListener(Listener<ConfigProvider> listener)
    {
        extraListeners.removeListener(listener);
    }
}
