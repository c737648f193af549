/*
 * Drives a ReportBuilder through a config report. Starting opens a report named "config" and marks
 * its start, and a failure adds an error sub-report at config.error. Finishing closes the report
 * and then marks its end. pauseReporting saves the report and resumeReporting publishes it.
 */
package com.dranenor.speedtestengine.reporting;

public class ConfigReportController {

    private final ReportBuilder reporter;

    public ConfigReportController(ReportBuilder reporter) {
        this.reporter = reporter;
    }

    public void startConfigReport() {
        reporter.startReport("config");
        reporter.addStartMarker();
    }

    public void finishConfigReport() {
        reporter.finishReport();
        reporter.addEndMarker();
    }

    public void failConfigReport(Exception e) {
        reporter.addToReport(
                reporter.createThrowableSubReport(e),
                "config",
                "error"
        );
    }

    public void pauseReporting() {
        reporter.saveReport();
    }

    public void resumeReporting() {
        reporter.publishReport();
    }
}
