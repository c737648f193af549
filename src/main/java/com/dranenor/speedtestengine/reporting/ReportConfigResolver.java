/*
 * Picks the report settings to use: the report config carried by the current session config when
 * one exists, otherwise the settings loaded from the defaults.
 */
package com.dranenor.speedtestengine.reporting;

import com.dranenor.speedtestengine.ConfigProvider;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.config.TestSessionConfig;

public class ReportConfigResolver
{

    private final ConfigProvider config;
    private final PartialFailedSettings defaultSettings;

    public ReportConfigResolver(ConfigProvider config,
                                PartialFailedSettings defaultSettings)
    {

        this.config = config;
        this.defaultSettings = defaultSettings;
    }

    /**
     * Falls back when getConfig returns null or when the session has no report config.
     * loadSettings is called only on that fallback path.
     */
    public NetworkSample resolveSettings()
    {
        TestSessionConfig sessionConfig = config.getConfig();
        if (sessionConfig != null && sessionConfig.getReportConfig() != null) {
            return sessionConfig.getReportConfig();
        } else {
            return defaultSettings.loadSettings();
        }
    }
}
