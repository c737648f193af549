/*
 * Converts a host-resolution report into a JSON array with one object per entry. Each object holds
 * the entry's IP and, when the entry has an error, a nested object with the error code and
 * message. The writer's toJsonArrayMapped walks the entries and applies entryToJson to each one.
 */
package com.dranenor.speedtestengine.server;

import com.dranenor.func.Func1;
import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtest.suite.SuiteError;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DnsReportSerializer
{
    private final JsonWriter jsonHelper = new JsonWriter("ResolveHostRep...ToJson");

    public JSONArray toJsonArray(ResolveHostReport report)
    {
        // A null report yields null, while a report with no entries yields an empty array, so
        // callers can tell "no report" from "no results".
        if (report == null) {
            return null;
        }

        final List<ResolveHostReport.ReportEntry> entries = report.getEntries();
        // Requires getEntries to return a list; isEmpty is called on it directly.
        if (entries.isEmpty()) {
            return new JSONArray();
        }

        return jsonHelper.toJsonArrayMapped(entries, new Func1<JSONObject, ResolveHostReport.ReportEntry>() {
            @Override
            public JSONObject call(ResolveHostReport.ReportEntry arg) {
                return entryToJson(arg);
            }
        });
    }

    protected JSONObject entryToJson(ResolveHostReport.ReportEntry entry)
    {
        if (entry == null) {
            return null;
        }

        JSONObject obj = new JSONObject();
        jsonHelper.putIfNotNull(obj, "ip", entry.getIpAddress());

        // The nested error object is built only when an error exists, so successful entries carry
        // no "error" key.
        if (entry.getError() != null) {
            SuiteError err = entry.getError();
            JSONObject errObj = new JSONObject();

            jsonHelper.putIfNotNull(errObj, "errorCode", err.getCode());
            jsonHelper.putIfNotNull(errObj, "message", err.getMessage());
            jsonHelper.putIfNotNull(obj, "error", errObj);
        }

        return obj;
    }
}
