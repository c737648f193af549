/*
 * Converts a test result's download and upload throughput samples into JSON, encoding each sample
 * as a two-element array of total bytes followed by elapsed milliseconds. Each direction's array
 * is added through putArrayIfNotEmpty under its own key.
 */
package com.dranenor.speedtestengine.server;

import com.dranenor.func.Func1;
import com.dranenor.speedtest.suite.ThroughputSample;
import com.dranenor.speedtestengine.TestResult;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SampleSerializer
{
    private final JsonWriter jsonHelper = new JsonWriter("SamplesToJson");

    /**
     * There is no null check, so testResult must be non-null.
     */
    public JSONObject toJson(TestResult testResult)
    {
        JSONObject jsonObject = new JSONObject();

        JSONArray download = samplesToJsonArray(testResult.getDownloadSamples());
        jsonHelper.putArrayIfNotEmpty(jsonObject, "download", download);

        JSONArray upload = samplesToJsonArray(testResult.getUploadSamples());
        jsonHelper.putArrayIfNotEmpty(jsonObject, "upload", upload);

        return jsonObject;
    }

    public JSONArray samplesToJsonArray(List<ThroughputSample> samples)
    {
        return jsonHelper.toJsonArrayMapped(samples, new Func1<JSONArray, ThroughputSample>() {
            @Override
            public JSONArray call(ThroughputSample arg) {
                JSONArray sample = new JSONArray();
                // Position 0 holds the byte count and position 1 the elapsed time. Example:
                // 1,048,576 bytes after 2,000 ms becomes [1048576, 2000].
                jsonHelper.putAt(sample, 0, arg.getTotalBytes());
                jsonHelper.putAt(sample, 1, arg.getElapsedTimeMillis());
                return sample;
            }
        });
    }
}
