/*
 * Collects a test's report data and uploads it in two stages. startTest resets the shared
 * ReportParamsBuilder and starts a JSON payload with device id, app version and a start
 * environment snapshot; stopTest adds results, cell, trace route and telephony parameters, plus an
 * end snapshot and the route report. runTest hands over the payload, and startTestWithListener
 * turns it into a ResultSubmission run as a Bolts chain. That chain loads advertising ids, drains
 * the form parameters, saves a local row and posts the parameters. A post that reaches onSuccess
 * goes on through onResultPosted: the row is updated, the server id and location are written into
 * the payload, and it is sent as an extended JSON report.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.dranenor.framework.Result;
import com.dranenor.framework.Unguarded;
import com.dranenor.func.Func3;
import com.dranenor.speedtest.app.ActionSink;
import com.dranenor.speedtest.app.RootChecker;
import com.dranenor.speedtest.app.Version;
import com.dranenor.speedtest.app.VersionProvider;
import com.dranenor.speedtest.utils.Credentials;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;
import com.dranenor.speedtestengine.config.TestSessionConfig;
import com.dranenor.speedtestengine.server.JsonWriter;
import com.dranenor.speedtestengine.server.ReportParamsBuilder;
import com.dranenor.speedtestengine.server.TraceRouteReport;
import com.dranenor.utils.JsonUtils;
import com.dranenor.zwanooutils.FormRequest;
import com.dranenor.zwanooutils.HttpRequest;
import com.dranenor.zwanooutils.HttpRequestListener;
import com.dranenor.zwanooutils.JsonRequest;
import com.dranenor.zwanooutils.StringUtils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import bolts.Continuation;
import bolts.Task;

import org.apache.http.NameValuePair;
import org.json.JSONObject;

public class TestResultSubmitter implements ServerTester {

    private static final String TAG = "TestResultSubmitter";

    /**
     * JSON payload keys, each built from a fixed byte array when the class loads and used by the
     * payload writers below.
     */
    @Unguarded
    protected static final String startEnvironmentKey = new String((new byte[]{112, 114, 101, 84, 101, 115, 116, 69, 110, 118}));
    @Unguarded protected static final String stopEnvironmentKey = new String((new byte[]{112, 111, 115, 116, 84, 101, 115, 116, 69, 110, 118}));
    @Unguarded protected static final String submittedIdKey = new String((new byte[]{97, 110, 100, 114, 111, 105, 100, 95, 114, 101, 115, 117, 108, 116, 95, 105, 100}));
    @Unguarded protected static final String deviceIdKey = new String((new byte[]{105, 109, 101, 105}));
    @Unguarded protected static final String versionKey = new String((new byte[]{97, 112, 112, 118, 101, 114, 115, 105, 111, 110, 95, 101, 120, 116, 101, 110, 100, 101, 100}));
    @Unguarded protected static final String reservedKey = new String((new byte[] {103, 97, 105, 100}));
    @Unguarded protected static final String spareKey = new String((new byte[] {103, 97, 105, 100, 79, 112, 116, 79, 117, 116}));
    @Unguarded protected static final String locationKey = new String((new byte[] {97, 100, 100, 114, 101, 115, 115, 73, 110, 102, 111}));
    @Unguarded protected static final String routeReportKey = new String((new byte[] {116, 114, 97, 99, 101, 82, 111, 117, 116, 101}));
    @Unguarded protected static final String countryKey = new String((new byte[] {99, 111, 117, 110, 116, 114, 121, 95, 99, 111, 100, 101}));

    private final TestResultDependencies deps;
    private final JsonWriter jsonWriter;
    /**
     * Created by startTest, extended by stopTest, and handed over and nulled by runTest, so each
     * test run starts with a fresh object.
     */
    private JSONObject payload;

    /**
     * Adapter that routes each onSuccess of the result post into onResultPosted, so a subclass
     * overriding that hook sees every one.
     */
    private final Func3<Void, ResultSubmission, Long, Long> pageCallback =
        new Func3<Void, ResultSubmission, Long, Long>() {
            @Override
            public Void call(ResultSubmission submission, Long resultId, Long rowId) {
                onResultPosted(submission, resultId, rowId);
                return null;
            }
        };

    public static TestResultSubmitter create(
            Context context,
            ExecutorService executor,
            SuiteListener suiteListener,
            ActionSink actionSink,
            NetworkLocationManager locationManager,
            Settings2 settings,
            ServerRepository serverRepository,
            Transformer transofrmer,
            RootChecker appSettings,
            TraceRouteReport traceRouteReport,
            Credentials credentials
    ) {
        // Also builds the ReportParamsBuilder that all tests of this submitter share.
        TestResultDependencies deps = new TestResultDependencies(
                context,
                executor,
                locationManager,
                suiteListener,
                actionSink,
                settings,
                serverRepository,
                transofrmer,
                appSettings,
                traceRouteReport,
                credentials
        );
        return new TestResultSubmitter(deps);
    }

    public TestResultSubmitter(TestResultDependencies deps) {
        this.deps = deps;
        jsonWriter = new JsonWriter(TAG);
    }

    @Override
    public void startTest(TestResult result, TestSessionConfig config) {
        // The shared builder is reset first so parameters from an earlier test do not leak into
        // this one.
        deps.getReportParamsBuilder().reset();
        deps.getReportParamsBuilder().addClientInfo(result);
        deps.getReportParamsBuilder().addExtraParams();

        // A new payload replaces whatever was left, e.g. when runTest was never called for the
        // previous test.
        payload = new JSONObject();
        jsonWriter.putIfNotNull(
                payload,
                deviceIdKey,
                deps.getLocationManager().getDeviceId2()
        );

        VersionProvider versRox = deps.getVersionProvider();
        Version appVers = versRox.getAppVersion();
        jsonWriter.putIfNotNull(payload, versionKey, appVers.getVersion());

        // getEnvironmentReporter creates a new reporter per call; the snapshot taken here is the
        // start state.
        JSONObject envTest = deps.getEnvironmentReporter().report();
        jsonWriter.putIfNotNull(payload, startEnvironmentKey, envTest);
    }

    @Override
    public void stopTest(TestResult result, TestSessionConfig config) {
        // Must follow startTest: it adds to the same builder and payload, and the payload field is
        // null before startTest and after runTest.
        deps.getReportParamsBuilder().addEndCellInfo(result);
        deps.getReportParamsBuilder().addResultParams(result, config);
        deps.getReportParamsBuilder().addTraceRouteParams(deps.getTraceRouteReport(), config);

        JSONObject envTest = deps.getEnvironmentReporter().report();
        // Telephony parameters are taken from the end snapshot only when one was produced.
        if (envTest != null) {
            deps.getReportParamsBuilder().addTelephonyFromJson(envTest);
        }
        jsonWriter.putIfNotNull(payload, stopEnvironmentKey, envTest);
        jsonWriter.putIfNotNull(payload, routeReportKey, deps.getTraceRouteReport().toJson());
    }

    // Hands over the collected payload and clears it
    @Override
    public ServerTester.ResultReport runTest(final TestResult preResult) {
        JSONObject payloadCopy = payload;
        payload = null;
        return new ServerTester.ResultReport(preResult, payloadCopy);
    }

    @Override
    public void startTestWithListener(ServerTester.ResultReport testResult, TestSessionConfig config, ServerTester.TestListener listener) {

        TestResult preTestResult = testResult.getTarget();
        // The submitted result is a copy; the original becomes preResult for suite listener
        // events, and setResultId later updates both.
        TestResult submittableResult = new TestResult(preTestResult);
        JSONObject payload = testResult.getJson();

        // The session's report URL becomes the extended report URL; the form post itself goes to
        // the manager's API URL.
        ResultSubmission submission = deps.createSubmission(
                config.getReportUrl(),
                payload,
                submittableResult,
                preTestResult,
                listener
        );
        runSubmission(submission);
    }

    public TraceRouteReport getServer() {
        return deps.getTraceRouteReport();
    }


    /**
     * The order of steps matters: advertising ids are loaded off the UI thread before the
     * parameters are drained, so they end up in the drained list. Draining and the action sink run
     * on the UI thread, and the local insert runs on the background executor. The post is then
     * started on the UI thread with the row id.
     */
    private void runSubmission(final ResultSubmission submission) {
        Task
            .callInBackground(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    submission.loadGaid();
                    return null;
                }
            })
            .continueWithTask(new Continuation<Void, Task<Void>>() {
                @Override
                public Task<Void> then(Task<Void> task) throws Exception {
                    // Takes the builder's parameters into nameValuePairs, which applyRouteParams
                    // and postResult then use.
                    submission.loadRouteParams();
                    submission.applyRouteParams();
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR)
            .continueWithTask(new Continuation<Void, Task<Long>>() {
                @Override
                public Task<Long> then(Task<Void> task) throws Exception {
                    // The inserted row id is wrapped in a completed task so the next step can read
                    // it from task.getResult().
                    Task.TaskCompletionSource successor = Task.create();
                    long resultId = submission.insertResult();
                    successor.setResult(resultId);
                    return (Task<Long>) successor.getTask();
                }
            }, Task.BACKGROUND_EXECUTOR)
            .continueWith(new Continuation<Long, Void>() {
                @Override
                public Void then(Task<Long> task) throws Exception {
                    // task.getResult() is the value insertResult returned; postResult passes it on
                    // to onResultPosted as rowId.
                    submission.postResult(pageCallback, task.getResult());
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
    }




    @Unguarded
    protected void onResultPosted(
            final ResultSubmission submission,
            final Long resultId,
            final Long rowId
    ) {
        if (resultId != null) {
            // Stores the id from the post on both results; it is 0 when the response did not
            // parse.
            submission.setResultId(resultId.longValue());
        }

        Task
                .callInBackground(new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Order matters: the row is updated first, then the id and location are
                        // written into payload so that submitExtended sends a body including them.
                        // Only a post that reached onSuccess gets here; a failed post never
                        // updates the row.
                        submission.updateResult(rowId.longValue());
                        submission.writeResultId();
                        submission.addLocation();
                        submission.submitExtended();
                        return null;
                    }
                });
    }

    @Unguarded
    protected JSONObject getPayload() {
        return payload;
    }

    @Unguarded
    protected static class TestResultDependencies {
        private final Context context;
        private final ExecutorService executor;
        private final NetworkLocationManager locationManager;
        private final Settings2 settings;
        private final ReportParamsBuilder reportParamsBuilder;
        private final ServerRepository serverRepository;
        private final Transformer transformer;
        private final RootChecker appSettings;
        private final SuiteListener suiteListener;
        private final ActionSink actionSink;
        private final TraceRouteReport traceRouteReport;
        private final Credentials credentials;

        public TestResultDependencies(
                Context context,
                ExecutorService executor,
                NetworkLocationManager locationManager,
                SuiteListener suiteListener,
                ActionSink actionSink,
                Settings2 settings,
                ServerRepository serverRepository,
                Transformer transformer,
                RootChecker appSettings,
                TraceRouteReport traceRouteReport,
                Credentials credentials) {
            this.context = context;
            this.executor = executor;
            this.locationManager = locationManager;
            this.settings = settings;
            this.serverRepository = serverRepository;
            this.transformer = transformer;
            this.appSettings = appSettings;
            this.suiteListener = suiteListener;
            this.actionSink = actionSink;
            // One builder per dependencies object: startTest resets it, stopTest fills it and each
            // submission drains it.
            reportParamsBuilder = new ReportParamsBuilder(
                    context,
                    locationManager,
                    settings,
                    transformer,
                    appSettings
            );
            this.traceRouteReport = traceRouteReport;
            this.credentials = credentials;
        }

        public EnvironmentReporter getEnvironmentReporter() {
            return EnvironmentReporter.create(context);
        }

        public ReportParamsBuilder getReportParamsBuilder() {
            return reportParamsBuilder;
        }

        public VersionProvider getVersionProvider() {
            return new VersionProvider(context);
        }

        public NetworkLocationManager getLocationManager() {
            return locationManager;
        }

        public SuiteListener getSuiteListener() {
            return suiteListener;
        }

        public ExecutorService getExecutor() {
            return executor;
        }

        public Settings2 getSettings() {
            return settings;
        }

        public ActionSink getActionSink() {
            return actionSink;
        }

        public ServerRepository getServerRepository() {
            return serverRepository;
        }

        public TraceRouteReport getTraceRouteReport() {
            return traceRouteReport;
        }

        public Credentials getCredentials() {
            return credentials;
        }

        public ResultSubmission createSubmission(
                String reportUrl,
                JSONObject jsonResult,
                TestResult submittableResult,
                TestResult postTestResult,
                ServerTester.TestListener listener) {
            // The argument order differs from the constructor's: postTestResult becomes preResult
            // and submittableResult becomes result.
            return new ResultSubmission(
                    context,
                    this,
                    reportUrl,
                    postTestResult,
                    submittableResult,
                    jsonResult,
                    listener
            );
        }

        public FormRequest.Builder createRequestBuilder() {
            return new FormRequest.Builder();
        }

        public JsonRequest.Builder createPostBuilder() {
            return new JsonRequest.Builder();
        }

        public AdvertisingIdClient.Info getAdvertisingInfo(Context context)
                throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException {
            return AdvertisingIdClient.getAdvertisingIdInfo(context);
        }

        public AddressReporter createAddressReporter(Context context) {
            return new AddressReporter(context);
        }

        public NetworkSample getNetworkSample() {
            // Reads the report settings from the manager's current config; submitExtended checks
            // its isSendExtendedReports flag.
            return locationManager.getConfig().getReportConfig();
        }
    }

    /**
     * State for one result upload. result is the copy that is saved and posted, and preResult is
     * the original used for suite listener events. Once failed is true, shouldReport blocks every
     * further listener call, so the listener hears at most one onError, onProgress or
     * onProgressError per submission.
     */
    protected static class ResultSubmission {
        private final Context context;
        private final TestResultDependencies deps;
        private final String extendedUrl;
        @Unguarded protected final TestResult preResult;
        @Unguarded protected final TestResult result;
        private final JSONObject payload;
        /**
         * Set by loadRouteParams and sent as the form body by postResult, so loadRouteParams must
         * run first.
         */
        private List<NameValuePair> nameValuePairs;
        private final ServerTester.TestListener listener;
        /**
         * Set after any listener call, success or error alike.
         */
        private boolean failed = false;

        public ResultSubmission(
                Context context,
                TestResultDependencies deps,
                String extendedUrl,
                TestResult preResult,
                TestResult result,
                final JSONObject payload,
                ServerTester.TestListener listener
        ) {
            this.context = context;
            this.deps = deps;
            this.extendedUrl = extendedUrl;
            this.preResult = preResult;
            this.result = result;
            this.payload = payload;
            this.listener = listener;
        }

        public void setResultId(long newId) {
            result.setResultId(newId);
            preResult.setResultId(newId);
        }

        public long insertResult() {
            // Missing metrics are only logged; the row is saved regardless.
            if (result.getDownload() == -1 && result.getUpload() == -1 && result.getLatency() == -1) {
                DevMetrics.logError("insertTestResultInDB: Download, upload and latency values do not exist.");
            }
            // The id is set to -1 before saving, so the stored row has no server id until
            // updateResult writes one.
            result.setResultId(-1);
            return deps.getServerRepository().saveResult(result);
        }

        public void updateResult(long rowId) {
            if (result.getDownload() == -1 && result.getUpload() == -1 && result.getLatency() == -1) {
                Log.w(TAG, "insertTestResultInDB: Download, upload and latency values do not exist.");
            }

            // Only a positive server id is written; e.g. 0 from an unparsable response leaves the
            // row unchanged. count is the number of rows updated, and anything other than one is
            // logged.
            if (result.getResultId() > 0) {
                int count = deps.getServerRepository().updateResultId(rowId, result.getResultId());
                if (count != 1) {
                    Log.w(TAG, "Unexpected number of rows updated: Updated="
                            + count + " rowId=" + rowId
                            + " id=" + result.getResultId());
                }
            }
        }

        public void postResult(final Func3<Void, ResultSubmission, Long, Long> callback, final Long rowId) {
            // The suite listener is told about preResult before the request is built.
            deps.getSuiteListener().onProtocol(preResult);
            final HttpRequest request = deps.createRequestBuilder()
                    .setContext(context)
                    .setExecutor(deps.getExecutor())
                    .setUrl(deps.getLocationManager().getApiUrl())
                    .setMethod("POST")
                    .setParams(nameValuePairs)
                    .setCredentials(deps.getCredentials())
                    .build();
            request.setListener(new HttpRequestListener() {

                @Override
                public void onSuccess(HttpRequest client, String responseString) {
                    long resultId = 0;
                    boolean goodResponse = false;
                    try {
                        // The body must be a plain number apart from surrounding whitespace, e.g.
                        // " 8812\n" gives 8812; anything else leaves resultId at 0 and marks the
                        // response bad.
                        resultId = Long.parseLong(request.getResponseBody().trim());
                        goodResponse = true;
                    } catch (Exception e) {
                        Log.e(TAG, String.format(
                                "Bad response from server for result post. Error: %s and Response: %s",
                                e.getMessage(),
                                responseString
                        ));
                    }
                    // The id, possibly 0, is stored and the suite notified even for a bad
                    // response.
                    setResultId(resultId);
                    deps.getSuiteListener().onComplete(preResult);

                    int code = client.getResponseCode();
                    // HTTP_BAD_REQUEST is 400, so any 4xx or 5xx code, or an unparsable body even
                    // with 200, goes to onError once.
                    if (shouldReport() && (code >= HttpURLConnection.HTTP_BAD_REQUEST || !goodResponse)) {
                        listener.onError(
                                new Exception(String.format("Response code %d with response (truncated): %s",
                                        code,
                                        StringUtils.truncate(responseString, 20)
                                )));
                        failed = true;
                    }

                    // Runs in every onSuccess case, so the row update and extended report follow
                    // even after an error report, but the listener gets no further calls.
                    callback.call(ResultSubmission.this, resultId, rowId);
                }

                @Override
                public void onCancelled(HttpRequest client) {
                }

                @Override
                public void onFailure(HttpRequest client, Throwable error) {
                    // The callback is not invoked here, so the local row keeps no server id and no
                    // extended report is sent.
                    if (error != null) {
                        Log.e(TAG, String.format(
                                "Http %s error: %d",
                                error.getMessage(),
                                request.getResponseCode()),
                                error
                        );
                    } else {
                        Log.e(TAG, "Http Async Task Failed: unknown reason");
                    }

                    deps.getSuiteListener().onResultError(preResult, new Exception(error));
                    if (shouldReport()) {
                        listener.onError(new Exception(error));
                        failed = true;
                    }
                }
            });

            request.start(new Void[0]);
        }

        public void loadGaid() {
            AdvertisingIdClient.Info advertisingInfo = null;
            try {
                // Any failure is logged and null is passed on, so the builder receives
                // addAdvertisingIds(null).
                advertisingInfo = deps.getAdvertisingInfo(context);
            } catch (Exception e) {
                Log.d(TAG, "Failed to get gaid: " + LogFormat.describe(e));
            }

            deps.getReportParamsBuilder().addAdvertisingIds(advertisingInfo);
        }

        public void addLocation() {
            double lat = result.getLatitude();
            double lng = result.getLongitude();
            // The state code is null when the result has no state.
            Integer locationSource = result.getState() != null ? result.getState().getCode() : null;

            JsonWriter jsonWriter = new JsonWriter(TAG);
            JSONObject location = new JSONObject();
            jsonWriter.putIfNotNull(location, "latitude", lat);
            jsonWriter.putIfNotNull(location, "longitude", lng);
            jsonWriter.putIfNotNull(location, "locationSource", locationSource);

            AddressReporter addressReporter = deps.createAddressReporter(context);
            // Looks up an address for the result's coordinates; this runs in onResultPosted's
            // background step.
            JSONObject address = addressReporter.lookupAddress(lat, lng);
            jsonWriter.putIfNotNull(location, "address", address);
            jsonWriter.putIfNotNull(payload, locationKey, location);

            // The country code is copied to the top level only when address.countryCode holds a
            // string.
            Result<String> countryCode = JsonUtils.valueAtPath(location, String.class, "address", "countryCode");
            if (countryCode.hasValue()) {
                jsonWriter.putIfNotNull(payload, countryKey, countryCode.getValue());
            }
        }

        public void loadRouteParams() {
            this.nameValuePairs = deps.getReportParamsBuilder().drainParams();
        }

        public void applyRouteParams() {
            // Sends the drained parameters to the action sink; this follows loadRouteParams in the
            // UI-thread step.
            deps.getActionSink().sendEnd(nameValuePairs);
        }

        /**
         * When there is no extended URL or extended reports are off, the upload is skipped, and a
         * listener not yet called back only gets progress for the already assigned id.
         */
        public void submitExtended() {
            // With extended reports on and a non-empty URL, the logs are reset and the report
            // upload is started.
            if (TextUtils.isEmpty(extendedUrl) || !deps.getNetworkSample().isSendExtendedReports()) {
                if (shouldReport()) {
                    listener.onProgress(result.getResultId());
                    failed = true;
                }
                return;
            }

            deps.getSuiteListener().onResetLogs();

            // Returns once the request has started; the upload's outcome reaches the listener
            // through the request listener below.
            Pair<Boolean, Exception> response = submitExtendedReport();
            if (response.first) {
                deps.getSuiteListener().onStart();
            } else {
                deps.getSuiteListener().onFinish();
                if (response.second != null) {
                    DevMetrics.logError(new Exception("Error submitting extended report", response.second));
                }
            }
        }

        private Pair<Boolean, Exception> submitExtendedReport() {
            // The body is the payload as it stands now, including the id and location written just
            // before in onResultPosted's chain.
            String body = payload.toString();

            final HttpRequest request = deps.createPostBuilder()
                    .setCredentials(deps.getCredentials())
                    .setContext(context)
                    .setExecutor(deps.getExecutor())
                    .setUrl(extendedUrl)
                    .setMethod("POST")
                    .setBody(body)
                    .build();

            request.setListener(new HttpRequestListener() {

                @Override
                public void onSuccess(HttpRequest client, String responseString) {
                    deps.getSuiteListener().onStart();

                    int code = client.getResponseCode();
                    // A 4xx or 5xx reply goes to onProgressError with the result id, any other
                    // code to onProgress, in both cases only if the listener has not been called
                    // yet.
                    if (shouldReport() && code >= HttpURLConnection.HTTP_BAD_REQUEST) {
                        listener.onProgressError(result.getResultId(),
                                new Exception(String.format("Response code %d with response (truncated): %s",
                                        code,
                                        StringUtils.truncate(responseString, 20))));
                        failed = true;
                    } else if (shouldReport()) {
                        listener.onProgress(result.getResultId());
                        failed = true;
                    }
                }

                @Override
                public void onCancelled(HttpRequest client) {

                }

                @Override
                public void onFailure(HttpRequest client, Throwable error) {
                    // The suite gets onFinish on failure and onStart on success.
                    deps.getSuiteListener().onFinish();
                    if (shouldReport()) {
                        listener.onProgressError(result.getResultId(), new Exception(error));
                        failed = true;
                    }
                }
            });

            deps.getSuiteListener().onResetLogs();
            request.start(new Void[0]);
            // Reports success as soon as the request is started.
            return Pair.create(true, (Exception) null);
        }

        public void writeResultId() {
            long resultId = result.getResultId();
            // Stores the id set by the post, 0 if its response did not parse.
            new JsonWriter(TAG).putIfNotNull(payload, submittedIdKey, resultId);
        }

        private boolean shouldReport() {
            // True until the first listener call, and never when there is no listener.
            return !failed && listener != null;
        }
    }
}
