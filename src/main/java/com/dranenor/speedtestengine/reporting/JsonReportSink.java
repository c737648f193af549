/*
 * Accepts JSON objects to send and can flush them; also a ReportPayload.
 */
package com.dranenor.speedtestengine.reporting;

import org.json.JSONObject;

public interface JsonReportSink extends ReportPayload {
    void send(JSONObject object);
    void flush();
}
