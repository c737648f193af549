/*
 * Holds one set of shared collaborators and the executor, and builds ReportBuilders from them for
 * three uses. These are a writer for a report with a known guid, a foreground report wrapped in a
 * ConfigReportController, and a background report with extended options enabled and a sensor
 * builder attached. New reports get a random UUID guid, and every builder receives the same
 * executor and collaborator instances. The integer passed as each builder's type comes from
 * ReportRecord2 constants or a literal: 2 for guid reports, 1 for foreground and 3 for background.
 */
package com.dranenor.speedtestengine.reporting;

import android.content.Context;

import com.dranenor.speedtest.app.RootChecker;
import com.dranenor.speedtest.app.VersionProvider;
import com.dranenor.speedtestengine.EnvironmentReporter;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.ServerManager;
import com.dranenor.speedtestengine.Settings2;
import com.dranenor.speedtestengine.Transformer;
import com.dranenor.speedtestengine.reporting.asyncbuilder.SensorBuilderProvider;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReport;
import com.dranenor.speedtestengine.reporting.subreports.LocationReport;
import com.dranenor.speedtestengine.reporting.subreports.PowerReport;
import com.dranenor.speedtestengine.server.TraceRouteReport;

import java.util.UUID;
import java.util.concurrent.ExecutorService;

public class ReportBuilderFactory
{

    private final ExecutorService executor;
    private final Context context;
    private final Settings2 deviceInfo;
    private final RootChecker deviceInfoProvider;
    private final NetworkLocationManager telephonyProvider;
    private final Transformer simInfo;
    private final ReportRunner reportSink;
    private final ServerManager statusReporter;
    private final TraceRouteReport serverInfo;
    /**
     * Mutable, unlike the other collaborators. It is read only when createReportForGuid builds a
     * writer, so a replacement affects later writers only.
     */
    protected ReportWriter.ReportListener sessionCallbacks;
    private final EnvironmentReporter reportExtras;
    private final VersionProvider appInfo;
    private final PowerReport powerSubreport;
    private final LocationReport locationSubreport;
    private final ReportFactory reportFactory;
    private final SensorBuilderProvider asyncBuilderFactory;

    public ReportBuilderFactory(Context context,
                                ExecutorService executor,
                                Settings2 deviceInfo,
                                RootChecker deviceInfoProvider,
                                ReportRunner reportSink,
                                NetworkLocationManager telephonyProvider,
                                Transformer simInfo,
                                TraceRouteReport serverInfo,
                                EnvironmentReporter extraReportProvider,
                                ReportFactory reportFactory,
                                VersionProvider appInfo,
                                ReportWriter.ReportListener sessionCallback,
                                ServerManager statusReporter,
                                PowerReport powerReport,
                                LocationReport locationReport,
                                SensorBuilderProvider asyncBuilderFactory)
    {
        this.executor = executor;
        this.context = context;
        this.deviceInfo = deviceInfo;
        this.deviceInfoProvider = deviceInfoProvider;
        this.telephonyProvider = telephonyProvider;
        this.simInfo = simInfo;
        this.reportSink = reportSink;
        this.serverInfo = serverInfo;
        this.reportExtras = extraReportProvider;
        this.reportFactory = reportFactory;
        this.appInfo = appInfo;
        this.sessionCallbacks = sessionCallback;
        this.statusReporter = statusReporter;
        this.powerSubreport = powerReport;
        this.locationSubreport = locationReport;
        this.asyncBuilderFactory = asyncBuilderFactory;
    }

    public void setSessionCallbacks(ReportWriter.ReportListener sessionCallbacks)
    {
        this.sessionCallbacks = sessionCallbacks;
    }

    /**
     * Uses type 2, the value of ReportRecord2.STATE_FINISHED, with default options. A null guid
     * makes the ReportBuilder constructor throw NullPointerException.
     */
    public ReportWriter createReportForGuid(String guid)
    {
        return new ReportWriter(newReportBuilder(guid,
                ReportRecord2.STATE_FINISHED,
                new EnvironmentReporter.ReportOptions()), statusReporter, serverInfo, sessionCallbacks);
    }

    /**
     * Type 1, the value of ReportRecord2.STATE_RUNNING, with default options and a fresh guid.
     */
    public ConfigReportController createForegroundReport()
    {
        ReportBuilder builder = createReportOfType(ReportRecord2.STATE_RUNNING,
                new EnvironmentReporter.ReportOptions());
        return new ConfigReportController(builder);
    }

    /**
     * Type 3 with extended reporting enabled, paired with a new builder from asyncBuilderFactory.
     */
    public BackgroundReport createBackgroundReport()
    {
        EnvironmentReporter.ReportOptions opts = new EnvironmentReporter.ReportOptions();
        opts.setEnabled(true);

        return new BackgroundReport(createReportOfType(3,
                opts),
                asyncBuilderFactory.createBuilder());
    }

    /**
     * A new random UUID on each call, so builders created here never share a guid.
     */
    private ReportBuilder createReportOfType(int type,
                                             EnvironmentReporter.ReportOptions options)
    {
        String guid = UUID.randomUUID().toString();
        return newReportBuilder(guid, type, options);
    }

    /**
     * The state parameter is passed to ReportBuilder as its type argument.
     */
    private ReportBuilder newReportBuilder(String guid,
                                           int state,
                                           EnvironmentReporter.ReportOptions options)
    {
        return new ReportBuilder(context,
                executor,
                deviceInfo,
                deviceInfoProvider,
                reportSink,
                telephonyProvider,
                simInfo,
                reportExtras,
                appInfo,
                powerSubreport,
                locationSubreport,
                reportFactory,
                guid,
                state,
                options);
    }
}
