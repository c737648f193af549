package com.dranenor.speedtestengine.reporting;

import java.util.Date;

import org.json.JSONObject;

/**
 * ReportPayload provides the content of a report.
 */
public interface ReportPayload {
    /**
     * The name of the report type.
     */
    String getType();

    /**
     * Schema version of the report.
     */
    int getVersion();

    /**
     * Time the report was generated.
     */
    Date getTimestamp();

    /**
     * Create a JSON representation of the report.
     */
    JSONObject toJson();
}
