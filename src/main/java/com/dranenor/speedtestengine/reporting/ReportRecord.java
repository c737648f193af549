/*
 * Adapts a ReportRecord2 to JsonReportSink and ReportQueue.QueueListener by delegating each call.
 * send stores the payload that toJson returns later, onChanged sets the record's state to 1, and
 * flush discards the record. fromDao builds a ReportRecord from a stored Report.
 */
package com.dranenor.speedtestengine.reporting;

import com.dranenor.speedtestengine.reporting.dao.Report;

import java.util.Date;

import org.json.JSONObject;

import com.dranenor.framework.Unguarded;

/**
 * ReportRecord wraps a ReportRecord2 and exposes it through the report interfaces.
 */
public class ReportRecord
        implements JsonReportSink, ReportQueue.QueueListener
{

    public static ReportRecord fromDao(Report report) {
        return new ReportRecord(
                new ReportRecord2(report));
    }


    /**
     * Shared with subclasses; all of the record's state lives here, not in this wrapper.
     */
    @Unguarded
    protected final ReportRecord2 report;

    @Unguarded
    protected ReportRecord(ReportRecord2 report) {
        this.report = report;
    }

    @Override
    public String getGuid() {
        return report.getGuid();
    }

    @Override
    public int getType() {
        return report.getType();
    }

    @Override
    public Date getTimestamp() {
        return report.getTimestamp();
    }

    @Override
    public void send(JSONObject payload) {
        report.setPayload(payload);
    }

    @Override
    public JSONObject toJson() {
        return report.getPayload();
    }

    @Override
    public void onChanged() {
        report.setState(1);
    }

    @Override
    public void flush() {
        report.discard();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + ":" + this.report.getGuid();
    }

    // Returns the row id of the underlying record
    @Unguarded
    Long getSensorWatchMaxMillis() {
        return report.getRowId();
    }

}
