/*
 * Turns a list of stored reports into one JSON array, reshapes each report into the server's
 * schema, and posts it as an encoded body. buildPayload maps every record through the
 * build*Section helpers and copyFields, which renames keys via KEY_RENAMES. buildRequest then
 * digests the JSON text, uses the hex digest's bytes as the codec salt and sends the digest as a
 * header. The HTTP call runs via Task.callInBackground, and continuations on the executor split
 * the reports by the guids the server echoes back and notify the listener. The activeCall field is
 * shared by these steps and allows one upload at a time, and cancelUpload ends it early.
 */
package com.dranenor.speedtestengine.reporting;

import android.text.TextUtils;
import android.util.Log;

import com.dranenor.framework.Result;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.utils.Digester;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;
import com.dranenor.speedtestengine.GzipXorCodec;
import com.dranenor.speedtestengine.server.JsonWriter;
import com.dranenor.utils.JsonUtils;
import com.dranenor.utils.StreamUtils;
import com.dranenor.zwanooutils.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import bolts.Continuation;
import bolts.Task;
import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Upload reports to the server in a batch
 */

public class BatchReportProcessor {

    /**
     * Callbacks made after the request runs are delivered on the executor given to the
     * constructor. A failure while building the request is reported on the thread that called
     * uploadReports.
     */
    public interface BatchUploadListener {
        void onUploadSuccess(List<ReportRecordView> ok);
        void onUploadFailure(List<ReportRecordView> failed, Exception e);
        void onUploadCancelled(List<ReportRecordView> cancelled);
    }

    /**
     * Direction selectors for buildDirectionResult: DOWNLOAD_TYPE picks the "download" key prefix,
     * and any other value picks "upload".
     */
    private static final int DOWNLOAD_TYPE = 1;
    private static final int UPLOAD_TYPE = 2;

    /**
     * Written into every outgoing report as schemaRevision.
     */
    private static final int SCHEMA_REVISION = 2;

    @Unguarded
    static final MediaType OCTET_STREAM_TYPE = MediaType.parse("application/octet-stream; charset=utf-8");

    @Unguarded
    static final MediaType JSON_TYPE = MediaType.parse("application/json; charset=utf-8");

    /**
     * Header name assembled by getCacheIdHeader; its value is the request's checksum.
     */
    public static final char[] CACHE_ID_HEADER = { 'X', '-', 'C', 'a', 'c', 'h', 'e', '-', 'I', 'd' };

    private final String uploadUrl;

    private final OkHttpClient httpClient;

    private final BatchUploadListener listener;

    /**
     * The same list feeds buildPayload and every listener callback, so the server's guids are
     * matched against these records.
     */
    private final List<ReportRecordView> reports;

    private final ExecutorService executor;

    private final Digester checksummer;

    private final GzipXorCodec encryptor;

    /**
     * Non-null while a request is in flight: it is set in sendRequest before the background task
     * starts and cleared by the last continuation or by cancelUpload. uploadReports refuses to
     * start while it is set.
     */
    private Call activeCall = null;

    private final JsonWriter logger;

    // Maps keys of the stored report to the keys sent to the server
    @Unguarded
    final Map<String, String> KEY_RENAMES;

    {
        // Filled once per instance. copyFields looks each source key up here, so a stored "dtc" is
        // sent as "downloadThreadCount" while unlisted keys keep their names.
        Map<String, String> m = new HashMap<>();

        m.put("dsv", "version");
        m.put("dtc", "downloadThreadCount");
        m.put("utc", "uploadThreadCount");
        m.put("pt", "phoneType");
        m.put("deviceId", "id");
        m.put("locationSrc", "coordSrc");
        m.put("configTag", "tag");
        m.put("deviceGuid", "guid");

        KEY_RENAMES = Collections.unmodifiableMap(m);
    }


    public BatchReportProcessor(
            String uploadUrl,
            OkHttpClient httpClient,
            BatchUploadListener listener,
            List<ReportRecordView> reports,
            ExecutorService executor,
            Digester digester,
            GzipXorCodec codec
    ) {
        this.uploadUrl = uploadUrl;
        this.reports = reports;
        this.httpClient = httpClient;
        this.listener = listener;
        this.executor = executor;
        this.checksummer = digester;
        this.encryptor = codec;
        logger = new JsonWriter("BatchReportProcessor");
    }

    /**
     * Builds the payload on the calling thread; only the HTTP exchange and the response handling
     * run in the background.
     */
    public void uploadReports() {
        if (activeCall != null) {
            // Only one upload may run at a time
            DevMetrics.logError(new Exception("Trying to call results endpoint while previous request in progress"));
            return;
        }
        logMessage("Begin upload");
        JSONArray array = buildPayload();
        sendRequest(uploadUrl, array.toString());
    }

    private void sendRequest(String url, String postBody) {
        Request request;
        // Any failure while digesting or encoding fails the whole batch. activeCall is still null
        // at this point, so a later uploadReports can retry.
        try {
            request = buildRequest(url, postBody);
        } catch (Exception e) {
            listener.onUploadFailure(reports, new RuntimeException("Could not create an obfuscated request"));
            return;
        }
        // activeCall is set before the task is queued, so a second uploadReports is rejected and
        // cancelUpload can reach this call.
        final Call httpCall = httpClient.newCall(request);
        activeCall = httpCall;
        Task.callInBackground(new Callable<JSONArray>() {

            @Override
            public JSONArray call() throws Exception {
                return parseResponse();
            }

            public JSONArray parseResponse() throws Exception {
                // Blocks on the background thread. An HTTP error status does not throw here; it
                // only surfaces if the body is not a JSON array.
                Response response = httpCall.execute();
                final int code = response.code();
                final String text = response.body().string();
                try {
                    return new JSONArray(text);
                } catch (JSONException e) {
                    // Attach the server code and the start of the body to the parse error
                    throw new JSONException(String.format(Locale.US,
                            "Unable to parse server code %d, response %s",
                            code,
                            StringUtils.truncate(text, 100)
                    ));
                }
            }
        }).continueWith(new Continuation<JSONArray, Void>() {
            @Override
            public Void then(Task<JSONArray> task) throws Exception {
                // Checked before isFaulted because a cancelled OkHttp call makes execute throw,
                // which would otherwise be reported as an upload failure.
                if (httpCall.isCanceled()) {
                    listener.onUploadCancelled(reports);
                } else if (task.isFaulted()) {
                    Exception e = task.getError();
                    logMessage("Upload failed with error=" + LogFormat.describe(e));
                    listener.onUploadFailure(reports, e);
                } else {
                    // The server returns the guids of the reports it stored
                    List<ReportRecordView> saved = selectSavedReports(reports, task.getResult());
                    // Arguments are (removed, source), so the result is every uploaded report the
                    // server did not confirm, in upload order.
                    List<ReportRecordView> unsaved = subtractReports(saved, reports);
                    logMessage("Upload success with ok=" + saved.size() + " failed=" + unsaved.size());
                    // Both callbacks can fire for one upload. With three reports and two guids
                    // returned, failure gets one report and then success gets two. An empty
                    // response array yields only the failure, with all three.
                    if (unsaved.size() > 0) {
                        listener.onUploadFailure(unsaved, new Exception("Could not save reports to server " + unsaved.toString()));
                    }
                    if (saved.size() > 0) {
                        listener.onUploadSuccess(saved);
                    }
                }
                return null;
            }
        }, executor).continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                if (activeCall != null) {
                    activeCall.cancel();
                }
                activeCall = null;
                return null;
            }
        }, executor);

    }

    // Matches the guids returned by the server to the uploaded reports
    @Unguarded
    List<ReportRecordView> selectSavedReports(
            List<ReportRecordView> reports,
            JSONArray array
    ) {
        // Indexes reports by guid; if two reports share a guid, only the last one can be matched.
        Map<String, ReportRecordView> map = new HashMap<>();

        for (ReportRecordView report: reports) {
            map.put(report.getGuid(), report);
        }

        List<ReportRecordView> result = new LinkedList<>();
        // The result follows the server's order. Response entries with a missing, empty or unknown
        // guid are skipped, and a guid echoed twice adds its report twice.
        for (int i=0; i < array.length(); ++i) {
            JSONObject obj = array.optJSONObject(i);
            String guid = obj.optString("guid", null);
            if (!TextUtils.isEmpty(guid) && map.containsKey(guid)) {
                result.add(map.get(guid));
            }
        }
        return result;
    }

    // Returns the reports that are not in selected
    @Unguarded
    List<ReportRecordView> subtractReports(
            List<ReportRecordView> selected,
            List<ReportRecordView> reports
    ) {
        // Copies reports and then removes matches by equals, so the caller's list is left
        // untouched.
        List<ReportRecordView> diff = new ArrayList<ReportRecordView>(reports.size());
        diff.addAll(reports);
        diff.removeAll(selected);
        return diff;
    }

    /**
     * Cancelling makes the pending continuation report onUploadCancelled, since it checks the
     * call it started rather than activeCall.
     */
    public void cancelUpload() {
        // Clearing the field here lets a new upload start before the cancelled task's
        // continuations have run.
        if (activeCall != null) {
            logMessage("Canceling");
            activeCall.cancel();
            activeCall = null;
        }
    }

    @Unguarded
    JSONArray buildPayload() {
        // Each record yields one object, in the same order as reports. It holds the test-result
        // fields from buildTestResults at the top level, plus guid, schemaRevision and the app,
        // user, device, config, start and end sections.
        List<JSONObject> result = new LinkedList<JSONObject>();
        for (ReportRecordView record: this.reports) {
            JSONObject oldJson = record.toJson();
            JSONObject newJson = buildTestResults(oldJson);
            logger.put(newJson, "guid", record.getGuid());
            logger.put(newJson, "schemaRevision", SCHEMA_REVISION);
            logger.put(newJson, "app", buildAppSection(oldJson));
            logger.put(newJson, "user", buildUserSection(oldJson));
            logger.put(newJson, "device", buildDeviceSection(oldJson));
            logger.put(newJson, "config", buildConfigSection(oldJson));
            logger.put(newJson, "start", buildStartSection(oldJson));
            logger.put(newJson, "end", buildEndSection(oldJson));

            result.add(newJson);
        }
        return toJsonArray(result);
    }

    @Unguarded
    Request buildRequest(String url, String json) throws IOException {
        // A ByteArrayInputStream starts with its mark at position zero, so the reset below rereads
        // the whole JSON for encoding after the digest has consumed it.
        InputStream in = new ByteArrayInputStream(json.getBytes(Charset.forName("UTF-8")));

        String checksum;
        String data;

        try {
            checksum = checksummer.digestStream(in);
            if (checksum.length() <= 0) {
                throw new IOException("Cannot calculate the checksum value");
            }
            // An odd-length digest makes hexToBytes throw IllegalArgumentException. That bypasses
            // the IOException handler below but is caught by sendRequest.
            byte[] salt = hexToBytes(checksum);

            // Rewind the stream after computing the checksum
            in.reset();
            data = encryptor.encodeStream(salt, in, 0);
        } catch (IOException e) {
            DevMetrics.logError(e);
            throw e;
        } finally {
            // Runs on success and on failure alike.
            StreamUtils.closeQuietly(in);
        }

        RequestBody body = RequestBody.create(OCTET_STREAM_TYPE, data);

        // The X-Transfer-Encoding header declares the body as base64 to the server.
        Request request = (new Request.Builder())
                .url(url)
                .post(body)
                .addHeader(getCacheIdHeader(), checksum)
                .addHeader("X-Transfer-Encoding", "base64")
                .build();
        return request;
    }


    @Unguarded
    JSONArray toJsonArray(List<JSONObject> objects) {
        JSONArray array = new JSONArray();
        for (JSONObject object: objects) {
            array.put(object);
        }
        return array;
    }

    @Unguarded
    JSONObject buildTestResults(JSONObject json) {
        JSONObject end = new JSONObject();

        copyFields(json, end, Arrays.asList(
                "error",
                "latency",
                "save",
                "packetLoss"
        ));

        logger.putIfNotNull(end, "download", buildDirectionResult(json, DOWNLOAD_TYPE));
        logger.putIfNotNull(end, "upload", buildDirectionResult(json, UPLOAD_TYPE));

        Result<JSONObject> result = JsonUtils.valueAtPath(
                json,
                JSONObject.class,
                "traceroute");
        logger.putIfNotNull(end, "traceroute", result.getValue());

        return end;
    }

    /**
     * Accepts two stored shapes. A numeric "download" value becomes speed, samples and
     * throughputStatistics, taken from "download", "download_samples" and
     * "download_throughputStatistics". An object value is returned as it stands. Example:
     * {"download":12.5,"download_samples":[3,4]} gives {"speed":12.5,"samples":[3,4]}.
     */
    private JSONObject buildDirectionResult(JSONObject json, int direction) {
        JSONObject result = new JSONObject();
        Result<Number> speed;
        Result<JSONObject> obj;
        Result<JSONArray> samples;
        Result<JSONArray> throughputStatistics;
        String prefix = direction == DOWNLOAD_TYPE ? "download" : "upload";

        speed = JsonUtils.valueAtPath(json, Number.class, prefix);
        obj = JsonUtils.valueAtPath(json, JSONObject.class, prefix);
        samples = JsonUtils.valueAtPath(json, JSONArray.class, prefix + "_samples");
        throughputStatistics = JsonUtils.valueAtPath(json, JSONArray.class, prefix + "_throughputStatistics");

        if (speed.hasValue()) {
            logger.putOptional(result, "speed", speed);
            logger.putOptional(result, "samples", samples);
            logger.putOptional(result, "throughputStatistics", throughputStatistics);
        } else if (obj.hasValue()) {
            result = obj.getValue();
        } else {
            result = new JSONObject();
        }

        // Don't bother returning an empty object
        if (result.length() < 1) {
            return null;
        }

        return result;
    }

    @Unguarded
    JSONObject buildAppSection(JSONObject json) {
        JSONObject root = new JSONObject();
        // Reads the nested constants.appversion string as the app version.
        logger.put(root, "version", (Object) JsonUtils.valueAtPath(json, String.class, "constants", "appversion").getValue());
        return root;
    }

    @Unguarded
    JSONObject buildUserSection(JSONObject json) {
        JSONObject root = new JSONObject();
        copyFields(json, root, Arrays.asList(
                "gaid",
                "gaidOptOut"
        ));
        return root;
    }

    @Unguarded
    JSONObject buildDeviceSection(JSONObject json) {
        JSONObject root = new JSONObject();
        logger.put(root, "platform", "android");
        Result<JSONObject> result = JsonUtils.valueAtPath(json, JSONObject.class, "constants");
        // getValue() may be null when there are no constants; what copyFields then does depends on
        // JsonUtils.valueAtPath.
        JSONObject constants = result.getValue();

        copyFields(constants, root, Arrays.asList(
                "androidApi",
                "deviceId",
                "fingerprint",
                "brand",
                "device",
                "hardware",
                "buildId",
                "manufacturer",
                "model",
                "product",
                "isRooted",
                "radio",
                "deviceGuid"
        ));

        return root;
    }

    @Unguarded
    JSONObject buildConfigSection(JSONObject json) {
        Result<JSONObject> obj = JsonUtils.valueAtPath(json, JSONObject.class, "config");
        JSONObject config = obj.hasValue() ? obj.getValue() : new JSONObject();

        copyFields(json, config, Arrays.asList(
                "closestPingDetails",
                "closestServerId",
                "configTag",
                "dtc",
                "retrievedAt",
                "serverId",
                "testMethod",
                "utc"
        ));

        // The external IP is taken from the pre-test section
        Result<Object> externalIpResult = JsonUtils.valueAtPath(json, Object.class, "pre", "externalIp");
        logger.putIfNotNull(config, "externalIp", externalIpResult.getValue());


        // Re-reads error from the stored config object and writes it under the same key.
        Result<Object> errorResult = JsonUtils.valueAtPath(json, Object.class, "config", "error");
        logger.putIfNotNull(config, "error", errorResult.getValue());

        JSONObject serverSection = buildServerSection(json);
        logger.putIfNotNull(config, "server", serverSection);

        return config;
    }

    /**
     * Gathers serverId, serverDns and serverSelectionMethod as id, dns and selectionMethod. It
     * returns null when none of them is present, so the caller can leave the server key out.
     */
    private JSONObject buildServerSection(JSONObject json) {
        JSONObject result = new JSONObject();

        Result<Integer> serverId = JsonUtils.valueAtPath(json, Integer.class, "serverId");
        logger.putOptional(result, "id", serverId);

        Result<JSONArray> serverDns = JsonUtils.valueAtPath(json, JSONArray.class, "serverDns");
        logger.putOptional(result, "dns", serverDns);

        Result<String> serverMethod = JsonUtils.valueAtPath(json, String.class, "serverSelectionMethod");
        logger.putOptional(result, "selectionMethod", serverMethod);

        return result.length() <= 0 ? null : result;
    }

    @Unguarded
    JSONObject buildStartSection(JSONObject json) {
        return buildTimestampSection(json, "pre");
    }

    @Unguarded
    JSONObject buildEndSection(JSONObject json) {
        return buildTimestampSection(json, "post");
    }

    private JSONObject buildTimestampSection(JSONObject json, String key) {
        // Maps "pre" to the output key "start"; any other key, which here is "post", maps to
        // "end".
        String startEndKey = key.equals("pre") ? "start" : "end";
        JSONObject start;

        // Reuses an existing start or end object of the stored report and adds to it.
        Result<JSONObject> obj = JsonUtils.valueAtPath(json, JSONObject.class, startEndKey);
        if (obj.hasValue()) {
            start = obj.getValue();
        } else {
            start = logger.newObject();
        }

        // preCore holds the pre.core or post.core object, from which the timestamp, location and
        // network data are read.
        JSONObject preCore = JsonUtils.valueAtPath(json, JSONObject.class, key, "core").getValue();
        // builder wraps start itself, so addLocation and addNetwork merge their sub-objects
        // straight into the returned object.
        JsonReportBuilder builder = new JsonReportBuilder(start);

        logger.putIfNotNull(start, "timestamp", JsonUtils.valueAtPath(preCore, Object.class, "timestamp").getValue());

        addLocation(builder, preCore);
        addNetwork(builder, preCore);

        Result<JSONObject> extended = JsonUtils.valueAtPath(json, JSONObject.class, key, "extended");
        logger.putIfNotNull(start, "extended", extended.getValue());

        return start;
    }

    /**
     * Groups location fields under "location", with locationSrc becoming coordSrc. Nothing is
     * added when none of the fields is present, and an existing location object in the target is
     * merged rather than replaced.
     */
    private void addLocation(JsonReportBuilder builder, JSONObject json) {
        JSONObject obj = new JSONObject();

         copyFields(json, obj, Arrays.asList(
                "latitude",
                "longitude",
                "accuracy",
                "locationSrc",
                "altitude",
                "timezoneId",
                "timezoneOffset",
                "address"));

        if (obj.length() != 0) {
            JsonReportBuilder b = new JsonReportBuilder();
            b.put(obj, "location");
            builder.putAll(b.getJson());
        }
    }

    /**
     * Same pattern for the network fields under "network", with dsv and pt renamed to version and
     * phoneType.
     */
    private void addNetwork(JsonReportBuilder builder, JSONObject json) {
        JSONObject obj = new JSONObject();

        copyFields(json, obj, Arrays.asList(
                "connType",
                "dct",
                "startCellId",
                "wifiSecure",
                "wifiRssi",
                "wifiLinkSpeed",
                "wifiFrequency",
                "dsv",
                "pt",
                "gsmCellId",
                "gsmLac",
                "deviceIpAddress",
                "wifiSsid",
                "wifiBssid",
                "networkOperatorName",
                "networkOperator",
                "networkOperatorCountry",
                "simOperator",
                "simOperatorName",
                "altSimOperator",
                "altSimOperatorAlphaShort",
                "altSimOperatorAlphaLong",
                "imsi",
                "signal",
                "externalIpAddress"
        ));
        if (obj.length() != 0) {
            JsonReportBuilder b = new JsonReportBuilder();
            b.put(obj, "network");
            builder.putAll(b.getJson());
        }
    }

    @Unguarded
    void copyFields(JSONObject source, JSONObject dest, List<String> keys) {
        for (String key: keys) {
            String newKey = KEY_RENAMES.containsKey(key) ? KEY_RENAMES.get(key) : key;
            Object value = JsonUtils.valueAtPath(source, Object.class, key).getValue();
            logger.putIfNotNull(dest, newKey, value);
        }
    }

    private String getCacheIdHeader() {
        return String.copyValueOf(CACHE_ID_HEADER);
    }

    /**
     * Converts two hex digits per byte, high nibble first. "0aff" gives 0x0a and then 0xff, which
     * is stored as byte -1. Odd lengths are rejected because the last digit would have no pair.
     */
    @Unguarded
    byte[] hexToBytes(String value) {
        int stringLen = value.length();

        if (stringLen % 2 != 0) {
            throw new IllegalArgumentException("Cannot convert to byte array length=" + value.length());
        }

        byte[] result = new byte[stringLen/2];
        for (int i=0; i < stringLen; i += 2) {
            int high = Character.digit(value.charAt(i), 16) << 4;
            int low = Character.digit(value.charAt(i+1), 16);
            result[i/2] = (byte) (high + low);
        }
        return result;
    }

    private void logMessage(String message) {
        Log.v("Reporting", "Batch processor: " + message);
    }

}
