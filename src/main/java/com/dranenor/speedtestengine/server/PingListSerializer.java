/*
 * Turns one ping result per server into a JSON object that holds the server id and either latency
 * with jitter or an error object. toJsonArray maps a list of results through the same routine.
 * fillJson prefers the result's throwable over its reading and creates an error when neither is
 * present, so each object carries exactly one of the two outcomes. Errors are converted by
 * ThrowableJson and stored under "error".
 */
package com.dranenor.speedtestengine.server;

import com.dranenor.func.Func1;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.ServerResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class PingListSerializer
{
    private final JsonWriter jsonHelper = new JsonWriter("PingedServerToJson");

    public JSONObject toJson(ServerResult serverResult)
    {
        if (serverResult == null) {
            return null;
        }

        JSONObject jsonObj = new JSONObject();
        fillJson(serverResult, jsonObj);
        return jsonObj;
    }

    public JSONArray toJsonArray(List<ServerResult> serverResults)
    {
        // Each element goes through toJson, which returns null for a null ServerResult.
        return jsonHelper.toJsonArrayMapped(serverResults, new Func1<JSONObject, ServerResult>() {
            @Override
            public JSONObject call(ServerResult arg) {
                return toJson(arg);
            }
        });
    }

    private void fillJson(ServerResult serverResult, JSONObject jsonObject)
    {
        // Set server ID
        jsonHelper.put(jsonObject, "server", serverResult.getServer().getId());

        // If the latency reading was never completed OK, include the error information.
        Reading reading;
        Throwable exception;
        reading = serverResult.getResult().getValue();
        exception = serverResult.getResult().getThrowable();
        // The error takes precedence: a result with both a throwable and a reading writes only the
        // error.
        if (exception != null) {
            putError(jsonObject, exception);
        } else if (reading != null) {

                // Latency and jitter are written only when no throwable exists.
                jsonHelper.put(jsonObject, "latency", reading.getLatencyMillis());
                jsonHelper.put(jsonObject, "jitter", reading.getJitter());

        } else {
            // neither an error nor a reading is present
            putError(jsonObject, new Exception("Reading missing"));
        }


    }

    /**
     * A new ThrowableJson is created for each error written.
     */
    private void putError(JSONObject jsonObject, Throwable exception) {
        ThrowableJson throwableJson = new ThrowableJson("PingedServerToJson");
        jsonHelper.put(jsonObject, "error", (Object) throwableJson.toJson(exception));
    }
}
