/*
 * Sends opt-in, opt-out and status-check requests to a fixed opt-out host, and sends track beacons
 * to a URL built from the API key. Track beacons are held back until both the host's opt-out
 * status and the device's ad-tracking setting are known. Each public request method builds a URL
 * with a [DEVICE_ID] placeholder and hands it to sendRequest, which either runs it through
 * executeRequest or queues it and starts the missing status queries. A RequestTask on the executor
 * fills in the device ID and fetches the body. handleResponse then updates daaStatus from the JSON
 * and releases one queued request, and OptOutChecker results land in updateDeviceStatus, which
 * does the same. Both status fields and the queue are read and written only under lock.
 */
package com.weldelio.zdbbmobiletracker;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OptOutTracker {

    private static final String BASE_OPT_OUT_URL = "https://m.optout.tracker.example";
    private static final String BASE_TRACK_URL = "https://beacon.tracker.example/n/";
    private static final String LOG_TAG = "MobileTracker";
    /**
     * Caps the number of track requests waiting for both statuses; sendRequest logs and drops any
     * request past it.
     */
    private static final int QUEUE_CAPACITY = 20;

    private static final String TRACK_ACTION = "track";
    private static final String CHECK_ACTION = "check";
    private static final String OPT_IN_ACTION = "optin";
    private static final String OPT_OUT_ACTION = "optout";

    private final ResponseListener listener;
    /**
     * Guards daaStatus, deviceStatus and pendingRequests, which are touched both from callers'
     * threads and from task callbacks.
     */
    private final Object lock = new Object();
    private final TrackerFactory factory;
    private final DeviceIdProvider deviceIdProvider;
    private final String baseUrl;
    private final Executor executor;

    /**
     * Opt-out status held by the remote host. A check moves it to QUERYING, responses set ENABLED
     * (no opt-out) or DISABLED (opted out), and a check that yields nothing usable returns it to
     * UNKNOWN.
     */
    private OptStatus daaStatus = OptStatus.UNKNOWN;
    /**
     * ENABLED when the system allows ad tracking, DISABLED when it limits it.
     */
    private OptStatus deviceStatus = OptStatus.UNKNOWN;
    private final Queue<Request2> pendingRequests = new LinkedBlockingQueue<>(QUEUE_CAPACITY);

    public enum OptStatus {
        UNKNOWN,
        QUERYING,
        ENABLED,
        DISABLED
    }

    /**
     * Mutable record passed through one request task. url keeps the [DEVICE_ID] placeholder until
     * performRequest replaces it, and response stays null when the fetch fails.
     */
    static class Request2 {
        public String url;
        public String action;
        public String response;
    }

    /**
     * Lets code in this package supply its own factory and ID provider instead of the ones the
     * public constructors build.
     */
    OptOutTracker(Executor executor, ResponseListener listener, TrackerFactory factory, DeviceIdProvider deviceIdProvider, String apiKey) {
        this.executor = executor;
        this.listener = listener;
        this.factory = factory;
        this.deviceIdProvider = deviceIdProvider;
        this.baseUrl = BASE_TRACK_URL + apiKey;
    }

    public OptOutTracker(Context context, Executor executor, ResponseListener listener, String apiKey) {
        // With allowTrackingFallback true, the device status becomes ENABLED whenever the
        // ad-tracking setting cannot be read.
        this(context, executor, listener, apiKey, true);
    }

    public OptOutTracker(Context context, Executor executor, ResponseListener listener, String apiKey, boolean allowTrackingFallback) {
        this.executor = executor;
        this.listener = listener;
        this.factory = new TrackerFactory();
        this.deviceIdProvider = new DeviceIdProvider(context, allowTrackingFallback);
        this.baseUrl = BASE_TRACK_URL + apiKey;
    }


    /**
     * Send a request to opt in.
     */
    public void requestOptIn() {
        String url = String.format("%s/mobile_optin?id=[DEVICE_ID]", BASE_OPT_OUT_URL);
        // Opt-in, opt-out and check requests pass now=true, so they run at once even while
        // statuses are unknown; of these, only a check changes daaStatus before its response.
        sendRequest(url, "optin", true);
    }

    /**
     * Send a request to opt out.
     */
    public void requestOptOut() {
        String url = String.format("%s/mobile_optout?id=[DEVICE_ID]", BASE_OPT_OUT_URL);
        sendRequest(url, "optout", true);
    }

    /**
     * Send a request to check opt out status of requesting device.
     */
    public void requestCheck() {
        String url = String.format("%s/mobile_check?[DEVICE_ID]", BASE_OPT_OUT_URL);
        sendRequest(url, "check", true);
    }

    /**
     * Query device tracking status (google play).
     */
    public void queryDeviceStatus() {
        synchronized (lock) {
            // A query already in flight is not started twice. A known status is re-queried but
            // keeps its value until the new result arrives, because only UNKNOWN moves to
            // QUERYING.
            if (deviceStatus == OptStatus.QUERYING) {
                return;
            }
            if (deviceStatus == OptStatus.UNKNOWN) {
                deviceStatus = OptStatus.QUERYING;
            }
        }
        // The checker reads the setting on the executor and hands the result to updateDeviceStatus
        // on the UI thread.
        CompatTaskRunner<DeviceIdProvider,Boolean> task = factory.createRunner(executor, factory.createOptOutChecker(this));
        task.execute(deviceIdProvider);
    }

    /**
     * Make a request to track.
     */
    public void track() {
        String url = String.format("%s?device_type=android&id=[DEVICE_ID]", baseUrl);
        // Track requests pass now=false, so they wait in the queue until both statuses are known.
        sendRequest(url, "track", false);
    }

    public void trackWithParams(Map<String, String> params) {
        // Each map entry is appended as an encoded parameter after device_type. With no query in
        // baseUrl, {a=1} gives a URL ending ?device_type=android&a=1&id=[DEVICE_ID].
        Uri.Builder builder = Uri.parse(baseUrl).buildUpon();
        builder.appendQueryParameter("device_type", "android");
        for (String key : params.keySet()) {
            builder.appendQueryParameter(key, params.get(key));
        }
        // The placeholder is added after toString because appendQueryParameter would
        // percent-encode the brackets, and performRequest would then not find it.
        String url = builder.toString() + "&id=[DEVICE_ID]";
        sendRequest(url, "track", false);
    }

    public OptStatus getDaaStatus() {
        synchronized (lock) {
            return this.daaStatus;
        }
    }

    OptStatus getDeviceStatus() {
        synchronized (lock) {
            return this.deviceStatus;
        }
    }

    /**
     * Returns a copy, so callers can iterate it without holding lock; later queue changes do not
     * show in it.
     */
    List<Request2> getPendingRequests() {
        synchronized (lock) {
            return new LinkedList<>(pendingRequests);
        }
    }

    /**
     * With now=false, a request is queued only while either status is UNKNOWN or QUERYING. If the
     * queue is full the request is dropped, but the missing queries still start. Queries start
     * only for UNKNOWN statuses, and they run after the lock is released, as does executeRequest.
     */
    private void sendRequest(final String url, final String action, boolean now) {
        boolean checkDaa = false;
        boolean queryDevice = false;
        Request2 request = new Request2();
        request.action = action;
        request.url = url;

        // make request now (if able), otherwise queue
        if (now) {
            synchronized (lock) {
                // the check result is applied when its callback completes
                if (daaStatus == OptStatus.UNKNOWN && CHECK_ACTION.equals(request.action)) {
                    // Marking QUERYING here stops a later queued track request from starting a
                    // second check.
                    daaStatus = OptStatus.QUERYING;
                }
            }
        } else  {
            synchronized (lock) {
                if (!isReady()) {
                    if (!pendingRequests.offer(request)) {
                        Log.i(LOG_TAG, "Queue size exceeded, request dropped");
                    }
                    // Worked case: the first track() with both statuses UNKNOWN queues the request
                    // and sets both flags, so a check and a device query start. A second track()
                    // before they finish only queues, because both statuses are now QUERYING.
                    checkDaa = (daaStatus == OptStatus.UNKNOWN);
                    queryDevice = (deviceStatus == OptStatus.UNKNOWN);
                    // Null marks the request as queued, so it is not also executed below.
                    request = null;
                }
            }
        }

        if (checkDaa) {
            requestCheck();
        }
        if (queryDevice) {
            queryDeviceStatus();
        }
        if (request != null) {
            executeRequest(request);
        }
    }

    private void executeRequest(Request2 request) {
        // Track URLs get the opt-out flags only here, from the statuses at release time. For
        // example, deviceStatus DISABLED with daaStatus ENABLED appends
        // deviceOptOut=true&daaOptOut=false. UNKNOWN and QUERYING count as false.
        if (TRACK_ACTION.equals(request.action)) {
            OptStatus daaStatus, deviceStatus;
            synchronized (lock) {
                daaStatus = this.daaStatus;
                deviceStatus = this.deviceStatus;
            }
            request.url = Uri.parse(request.url).buildUpon()
                    .appendQueryParameter("deviceOptOut", Boolean.toString(deviceStatus == OptStatus.DISABLED))
                    .appendQueryParameter("daaOptOut", Boolean.toString(daaStatus == OptStatus.DISABLED))
                    .build()
                    .toString();
        }
        // A new runner and task are built for each request, since an AsyncTask can execute only
        // once.
        createTask(executor, factory.createRequestTask(this, factory, deviceIdProvider)).execute(request);
    }

    /**
     * True only when each status is ENABLED or DISABLED. Every caller holds lock while calling it.
     */
    private boolean isReady() {
        return daaStatus != OptStatus.UNKNOWN && daaStatus != OptStatus.QUERYING &&
                deviceStatus != OptStatus.UNKNOWN && deviceStatus != OptStatus.QUERYING;
    }

    private <I,O> CompatTaskRunner<I, O> createTask(Executor executor, TaskCallback<I, O> callback) {
        return factory.createRunner(executor, callback);
    }

    /**
     * Runs on the UI thread for every request task, failed or not. A null request or an empty
     * action returns before draining. Non-track responses update daaStatus first, so the drain
     * below sees the new status.
     */
    void handleResponse(Request2 request) {
        if (request == null || TextUtils.isEmpty(request.action)) {
            Log.e(LOG_TAG, "Invalid response: " + (request == null) + " " +
                    (request == null ? null : request.action));
            return;
        }

        String action = request.action;
        String response = request.response;

        if (!TRACK_ACTION.equals(action)) {
            JSONObject jsonResponse = parseResponse(response);
            if (action.equals(CHECK_ACTION)) {
                handleCheck(jsonResponse);
            } else if (action.equals(OPT_IN_ACTION)) {
                handleOptIn(jsonResponse);
            } else if (action.equals(OPT_OUT_ACTION)) {
                handleOptOut(jsonResponse);
            }
        }

        // Releases at most one queued request. That request's own response calls this again, so
        // once both statuses are known the queue empties one request at a time.
        drainPendingRequests();

        if (response != null && listener != null) {
            listener.onResponse(response);
        }
    }

    /**
     * Returns null for null, empty or unparsable text. An array body yields its first element, or
     * an empty object if the array is empty; for example "[]" gives {}, which handleCheck reads as
     * no opt-out record.
     */
    private JSONObject parseResponse(String response) {
        JSONObject jsonResponse = null;
        if (!TextUtils.isEmpty(response)) {
            try {
                JSONArray array = null;
                if (response.charAt(0) == '[') {
                    array = new JSONArray(response);
                } else {
                    jsonResponse = new JSONObject(response);
                }
                if (array != null) {
                    if (array.length() > 0) {
                        try {
                            jsonResponse = (JSONObject) array.get(0);
                        } catch (JSONException e) {
                            Log.e(LOG_TAG, "Failed to get first array element", e);
                        }
                    } else {
                        jsonResponse = new JSONObject();
                    }
                }
            } catch (JSONException e) {
                Log.i(LOG_TAG, "Failed to parse response", e);
            }
        }
        return jsonResponse;
    }

    private void handleOptIn(JSONObject jsonResponse) {
        boolean optedIn = false;
        if (jsonResponse != null) {
            try {
                // Success needs an opt_in key holding an array. A missing key throws and is
                // logged, and a failed or null response leaves daaStatus unchanged.
                optedIn = jsonResponse.get("opt_in") instanceof JSONArray;
                if (!optedIn) {
                    Log.i(LOG_TAG, "Opt-in failed");
                }
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error processing response", e);
            }
        }
        if (optedIn) {
            synchronized (lock) {
                daaStatus = OptStatus.ENABLED;
            }
        }
    }

    private void handleOptOut(JSONObject jsonResponse) {
        boolean optedOut = false;
        if (jsonResponse != null) {
            try {
                // Follows the same rule as handleOptIn but for opt_out: only an array value moves
                // daaStatus to DISABLED.
                optedOut = jsonResponse.get("opt_out") instanceof JSONArray;
            } catch (JSONException e) {
                Log.e(LOG_TAG, "Error processing response", e);
            }
        }
        if (optedOut) {
            synchronized (lock) {
                daaStatus = OptStatus.DISABLED;
            }
        }
    }

    /**
     * Maps opt_out to a status. Boolean true, the strings "true" or "1", or Integer 1 mean
     * DISABLED, and other values of those three types mean ENABLED. Other types, a missing key or
     * a null object give no status.
     */
    private void handleCheck(JSONObject jsonResponse) {
        OptStatus newStatus = null;
        if (jsonResponse != null) {
            if (jsonResponse.keys().hasNext()) {
                try {
                    Object optOutValue = jsonResponse.get("opt_out");
                    Boolean isOptedOut = null;
                    if (optOutValue instanceof Boolean) {
                        isOptedOut = (Boolean)optOutValue;
                    } else if (optOutValue instanceof String) {
                        isOptedOut = optOutValue.equals("true") || optOutValue.equals("1");
                    } else if (optOutValue instanceof Integer) {
                        isOptedOut = ((Integer)optOutValue) == 1;
                    }

                    if (isOptedOut != null) {
                        newStatus = isOptedOut ? OptStatus.DISABLED : OptStatus.ENABLED;
                    }

                } catch (JSONException e) {
                    Log.i(LOG_TAG, "Unexpected response format", e);
                }
            } else {
                // empty response - there is no record of opting out
                newStatus = OptStatus.ENABLED;
            }
        }
        // With no new status, a running check reverts QUERYING to UNKNOWN so the next track
        // request starts another check rather than queueing with no check pending. An earlier
        // ENABLED or DISABLED is kept.
        synchronized (lock) {
            if (newStatus != null) {
                daaStatus = newStatus;
            } else if (daaStatus == OptStatus.QUERYING) {
                daaStatus = OptStatus.UNKNOWN;
            }
        }
    }

    /**
     * Unlike daaStatus, the device status is always replaced by the new result; then one queued
     * request is released.
     */
    protected void updateDeviceStatus(Boolean isTrackingAllowed) {
        OptStatus newStatus = isTrackingAllowed ? OptStatus.ENABLED : OptStatus.DISABLED;
        synchronized (lock) {
            this.deviceStatus = newStatus;
        }
        drainPendingRequests();
    }

    /**
     * Polls under lock but executes outside it. Does nothing while the queue is empty or either
     * status is unresolved.
     */
    private void drainPendingRequests() {
        Request2 nextRequest = null;
        synchronized (lock) {
            if (!pendingRequests.isEmpty() && isReady()) {
                nextRequest = pendingRequests.poll();
            }
        }
        if (nextRequest != null) {
            executeRequest(nextRequest);
        }
    }

    /**
     * Supplies the ID that replaces [DEVICE_ID] and the device's ad-tracking setting. In this
     * tracker both are called only from tasks on the executor, since they reach Google Play
     * services and block.
     */
    public static class DeviceIdProvider {

        private final Context context;
        private final boolean trackingFallback;
        /**
         * Holds the first non-null ID found; it is volatile so every executor thread sees it once
         * set.
         */
        private volatile String cachedId;

        public DeviceIdProvider(Context context, boolean trackingFallback) {
            this.context = context;
            this.trackingFallback = trackingFallback;
        }

        /**
         * Return the device's Google advertising ID,
         * or the Android ID if the former is not available
         */
        public String getDeviceId() {
            // A failed lookup is not cached, so each later call retries, and the method returns
            // null until some lookup succeeds.
            if (cachedId != null) {
                return cachedId;
            }
            String result = resolveDeviceId();
            if (result != null) {
                cachedId = result;
            }
            return cachedId;
        }

        private String resolveDeviceId() {
            String deviceId;
            deviceId = getAdvertisingId();
            // An empty advertising ID, including one that sanitizing left empty, falls back to
            // ANDROID_ID. If both are empty the result becomes null, so performRequest leaves the
            // placeholder in place.
            if (TextUtils.isEmpty(deviceId)) {
                deviceId = getAndroidId();
                if (TextUtils.isEmpty(deviceId)) {
                    deviceId = null;
                }
            }
            return deviceId;
        }

        private String getAndroidId() {
            String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
            return sanitizeId(androidId);
        }

        /**
         * Obtain Google Play services Advertising ID.
         */
        private String getAdvertisingId() {
            AdvertisingIdClient.Info adInfo;
            try {
                adInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
            } catch (IOException e) {
                // Error connecting to Google Play services.
                Log.i(LOG_TAG, "Google advertising id unavailable");
                adInfo = null;
            } catch (GooglePlayServicesNotAvailableException e) {
                // Google Play services is not available entirely.
                Log.i(LOG_TAG, "Play services not available");
                adInfo = null;
            } catch (GooglePlayServicesRepairableException e) {
                // Encountered a recoverable error connecting to Google Play services.
                Log.i(LOG_TAG, "Unable to access play services", e);
                adInfo = null;
            } catch (IllegalStateException e) {
                Log.i(LOG_TAG, "Unable to access play services", e);
                adInfo = null;
            }
            // Each caught failure yields null, which resolveDeviceId treats as having no
            // advertising ID.
            return adInfo != null ? sanitizeId(adInfo.getId()) : null;
        }

        /**
         * Strips every character outside ASCII letters and digits; for example "ab-12_C" becomes
         * "ab12C".
         */
        private String sanitizeId(String id) {
            return Pattern.compile("[^A-Za-z0-9]")
                    .matcher(id)
                    .replaceAll("");
        }

        /**
         * Check if device allows tracking.
         */
        public boolean isTrackingAllowed() {
            // Tracking is allowed when the limit-ad-tracking setting is off. When the setting
            // cannot be read, trackingFallback decides.
            try {
                return !queryLimitAdTracking();
            } catch (IOException e) {
                Log.i(LOG_TAG, "Error trying to get device tracking state");
            } catch (GooglePlayServicesNotAvailableException e) {
                Log.i(LOG_TAG, "Error trying to get device tracking state");
            } catch (GooglePlayServicesRepairableException e) {
                Log.i(LOG_TAG , "Error trying to get device tracking state");
            }
            return trackingFallback;
        }

        /**
         * Fetches fresh advertising info on each call rather than reusing the ID lookup.
         */
        protected boolean queryLimitAdTracking() throws GooglePlayServicesNotAvailableException, IOException, GooglePlayServicesRepairableException {
            return AdvertisingIdClient.getAdvertisingIdInfo(context).isLimitAdTrackingEnabled();
        }
    }

    /**
     * An inner class, so handleResult reaches this tracker's handleResponse. process runs on the
     * executor and handleResult runs on the UI thread, with the same Request2 passing between
     * them.
     */
    public class RequestTask implements TaskCallback<Request2, Request2> {

        private final TrackerFactory factory;
        private final DeviceIdProvider deviceIdProvider;

        public RequestTask(TrackerFactory factory, DeviceIdProvider deviceIdProvider) {
            this.factory = factory;
            this.deviceIdProvider = deviceIdProvider;
        }

        @Override
        public Request2 process(Request2 input) {
            return performRequest(input);
        }

        @Override
        public void handleResult(Request2 result) {
            forwardResponse(result);
        }

        public void forwardResponse(Request2 result) {
            handleResponse(result);
        }

        public Request2 performRequest(Request2 request) {
            String deviceId = deviceIdProvider.getDeviceId();
            // Without an ID, the literal [DEVICE_ID] stays in the URL and the request is still
            // sent.
            if (!TextUtils.isEmpty(deviceId)) {
                request.url = request.url.replace("[DEVICE_ID]", deviceId);
            }

            BufferedReader in = null;

            try {
                // network errors are logged rather than thrown
                URL url = factory.createUrl(request.url);
                URLConnection connection = factory.openConnection(url);
                in = new BufferedReader(new InputStreamReader(connection.getInputStream()));
                // The body is decoded with the platform default charset and read one char at a
                // time. Any exception before the end leaves response unset.
                int read;
                StringBuilder sb = new StringBuilder();
                while ((read = in.read()) != -1) {
                    sb.append((char) read);
                }
                request.response = sb.toString();
            } catch (Exception e) {
                Log.i(LOG_TAG, "Failed to send request", e);
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Error closing stream", e);
                    }
                }
            }

            // Returns the same object, now holding the filled-in URL and, on success, the body.
            return request;
        }
    }

    /**
     * Reads the ad-tracking setting on the executor and passes it to updateDeviceStatus on the UI
     * thread. The result is never null, because isTrackingAllowed returns a primitive.
     */
    public class OptOutChecker implements TaskCallback<DeviceIdProvider, Boolean> {

        @Override
        public Boolean process(DeviceIdProvider input) {
            return checkOptOut(input);
        }

        @Override
        public void handleResult(Boolean result) {
            applyDeviceStatus(result);
        }

        public Boolean checkOptOut(DeviceIdProvider deviceIdProvider) {
            return deviceIdProvider.isTrackingAllowed();
        }

        public void applyDeviceStatus(Boolean isTrackingEnabled) {
            updateDeviceStatus(isTrackingEnabled);
        }
    }

    /**
     * The one place where the tracker creates runners, task callbacks, URLs and connections, so
     * each can be swapped by overriding a single method.
     */
    public static class TrackerFactory {

        /**
         * Pairs a new CallbackTask with a new runner; each runner can be executed only once.
         */
        public <I, O> CompatTaskRunner<I, O> createRunner(Executor executor, TaskCallback<I, O> callback) {
            CallbackTask<I, O> task = new CallbackTask<>(callback);
            return new CompatTaskRunner<>(executor, task);
        }

        public RequestTask createRequestTask(OptOutTracker tracker, TrackerFactory factory, DeviceIdProvider deviceIdProvider) {
            // Needs tracker.new because RequestTask is an inner class bound to that tracker.
            return tracker.new RequestTask(factory, deviceIdProvider);
        }

        public OptOutChecker createOptOutChecker(OptOutTracker tracker) {
            return tracker.new OptOutChecker();
        }

        public URL createUrl(String url) throws MalformedURLException {
            // The string passes through NetworkLocationManager.withBaseUrl before the URL is
            // built, so the request goes to whatever that call returns.
            return new URL(com.dranenor.speedtestengine.NetworkLocationManager.withBaseUrl(url));
        }

        public URLConnection openConnection(URL url) throws IOException {
            return url.openConnection();
        }
    }
}
