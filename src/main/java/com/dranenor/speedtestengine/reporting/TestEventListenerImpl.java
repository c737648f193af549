/*
 * Forwards test events to a ReportWriter that is created for each run from its guid. onStart
 * creates the writer and writes the user event, config, server selection and test method, in that
 * order, and later events are passed through to it. onError and onTraceroute send the traceroute
 * result and then release the writer through finish, which leaves the field null until the next
 * onStart.
 */
package com.dranenor.speedtestengine.reporting;

import com.dranenor.speedtest.suite.DeviceIpInfo;
import com.dranenor.speedtest.suite.InterfaceInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.TestResult;

public class TestEventListenerImpl implements TestEventListener {

    private final ReportBuilderFactory factory;
    private ReportWriter reporter;
    /**
     * Kept from onStart so that onMethod can read thread counts for a newly reported protocol.
     */
    private com.dranenor.speedtestengine.config.TestSessionConfig config;

    public TestEventListenerImpl(ReportBuilderFactory factory) {
        this.factory = factory;
    }

    @Override
    public void onStart(com.dranenor.speedtestengine.config.TestSessionConfig config,
                        com.dranenor.speedtestengine.ServerSelection serverSelection,
                        TestResult.Protocol protocol,
                        String guid) {
        reporter = factory.createReportForGuid(guid);
        reporter.sendUserEvent();
        reporter.reportConfig(config);
        reporter.reportServerSelection(serverSelection);
        reporter.reportTestMethod(config, protocol);
        // Stored last; the report calls above already used the config passed in.
        this.config = config;
    }

    @Override
    public void onMethod(TestResult.Protocol protocol) {
        reporter.reportTestMethod(config, protocol);
    }

    @Override
    public void onDns(ResolveHostReport report) {
        reporter.reportDns(report);
    }

    @Override
    public void onReading(Stage completedStage, Reading reading) {
        reporter.reportReading(completedStage, reading);
    }

    @Override
    public void onInterface(InterfaceInfo info) {
        reporter.reportInterface(info);
    }

    @Override
    public void onError(Stage stage, Exception e) {
        // An error with no active writer, before onStart or after release, is ignored.
        if (null != reporter) {
            reporter.reportError(stage, e);
            reporter.sendTracerouteResult();
            release();
        }
    }

    @Override
    public void onTraceroute(com.dranenor.speedtestengine.TestSession session) {
        // The traceroute data is sent before the session is set, so finish then runs the session
        // through a SaveResultTask before saving.
        reporter.sendTracerouteResult();
        reporter.setTraceroute(session);
        release();
    }

    @Override
    public void onDeviceIp(DeviceIpInfo info) {
        reporter.reportDeviceIp(info);
    }

    /**
     * Clears the field before calling finish; every other callback needs a new onStart after this.
     */
    private void release() {
        ReportWriter writer = reporter;
        reporter = null;
        writer.finish();
    }

}
