/*
 * Turns a list of throughput statistics into a JSON array of objects, one per entry and in list
 * order.
 */
package com.dranenor.speedtestengine.server;

import com.dranenor.func.Func1;
import com.dranenor.speedtest.suite.ThroughputStatistics;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ThroughputStatisticsJson
{
    /**
     * A single writer shared by every mapped element. Put failures are logged under its tag
     * instead of being thrown.
     */
    private final JsonWriter jsonHelper = new JsonWriter("ThroughputStatisticsToJson");

    /**
     * Null gives null; one object per statistics entry.
     */
    public JSONArray toJson(List<ThroughputStatistics> statistics)
    {
        // A null list gives null rather than an empty array. threadId is the only key guarded
        // against null, so it is the one left out when absent.
        return jsonHelper.toJsonArrayMapped(statistics, new Func1<JSONObject, ThroughputStatistics>() {
            @Override
            public JSONObject call(ThroughputStatistics arg) {
                JSONObject obj = jsonHelper.newObject();
                jsonHelper.put(obj, "totalTransferred", arg.getTotalTransferred());
                jsonHelper.put(obj, "totalElapsed", arg.getTotalElapsed());
                jsonHelper.putIfNotNull(obj, "threadId", arg.getThreadId());
                jsonHelper.put(obj, "bandwidth", arg.getBandwidth());
                jsonHelper.put(obj, "numThreads", arg.getNumThreads());
                return obj;
            }
        });
    }
}
