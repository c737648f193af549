package com.dranenor.speedtestengine.reporting;

import java.util.Date;

import org.json.JSONObject;

/**
 * ReportPayload provides the content of a report.
 */
public interface ReportPayload {
    /**
     * Unique id of the report.
     */
    String getGuid();

    /**
     * The report type.
     */
    int getType();

    /**
     * Time the report was generated.
     */
    Date getTimestamp();

    /**
     * Create a JSON representation of the report.
     */
    JSONObject toJson();
}
