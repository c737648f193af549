/*
 * Ties a config fetch to a config report. Once registered, onReady creates a foreground report
 * controller and starts it. onConfigLoaded unregisters and publishes the report, and onError
 * records the error, finishes the report and saves it. The configReport field carries the
 * controller between these callbacks, so onReady has to come before the other two.
 */
package com.dranenor.speedtestengine.reporting;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestengine.ConfigurationManager;
import com.dranenor.speedtestengine.config.TestSessionConfig;
import com.dranenor.speedtestcommon.logger.DevMetrics;

public class ConfigReportListener implements ConfigurationManager.ConfigListener {
    private final ReportBuilderFactory reportFactory;
    private final ConfigurationManager configFetcher;

    @Unguarded
    protected ConfigReportController configReport;

    public ConfigReportListener(
            ReportBuilderFactory reportFactory,
            ConfigurationManager configFetcher)
    {
        this.reportFactory = reportFactory;
        this.configFetcher = configFetcher;
    }

    public void registerListener()
    {
        configFetcher.addListener(this);
    }

    @Override
    public void onReady() {
        configReport = reportFactory.createForegroundReport();
        configReport.startConfigReport();
    }

    @Override
    public void onConfigLoaded(TestSessionConfig config) {
        configFetcher.removeListener(this);
        configReport.resumeReporting();
    }

    @Override
    public void onError(Exception e) {
        if (configReport == null) {
            // An error arrived without a config fetch in progress
            DevMetrics.logError(new IllegalStateException("Error received, but not config fetch in progress"));
            return;
        }

        // Clear the field before notifying the controller
        ConfigReportController controller = configReport;
        configReport = null;

        controller.failConfigReport(e);
        controller.finishConfigReport();
        controller.pauseReporting();
    }
}
