/*
 * Gathers a speed test's measurements plus device, location, Wi-Fi and telephony details into an
 * ordered list of name-value pairs for a result report. addClientInfo and addEndCellInfo run at
 * the start and end of a test and write into the TestResult itself. addResultParams later reads
 * those stored values (coordinates, Wi-Fi fields, the StartCell_Int cell id) back out. Every add
 * method shares one pending list, which is created on first use, handed over and forgotten by
 * drainParams, and discarded by reset. addTraceRouteParams writes to the existing list without
 * creating it, so another add call must come first.
 */
package com.dranenor.speedtestengine.server;

import android.content.Context;
import android.location.Location;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.dranenor.androidcompat.RadioCompat;
import com.dranenor.androidcompat.TelephonyManagerCompat;
import com.dranenor.androidcompat.WifiInfoCompat;
import com.dranenor.androidcompat.WifiManagerCompat;
import com.dranenor.compatibility.DeviceHardware;
import com.dranenor.compatibility.SignalStrengthCompat;
import com.dranenor.framework.Result;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.app.RootChecker;
import com.dranenor.speedtest.app.VersionProvider;
import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtest.suite.SuiteConfig;
import com.dranenor.speedtest.traceroute.TraceHop;
import com.dranenor.speedtest.traceroute.TraceHost;
import com.dranenor.speedtestengine.LocationProvider;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.CellServiceState;
import com.dranenor.speedtestengine.PersistentId;
import com.dranenor.speedtestengine.PersistentIdFactory;
import com.dranenor.speedtestengine.SpeedTestDatabase;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.Settings2;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.speedtestengine.Transformer;
import com.dranenor.speedtestengine.WifiState;
import com.dranenor.speedtestengine.config.TestSessionConfig;
import com.dranenor.utils.JsonUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportParamsBuilder {

    private final Context context;
    private final NetworkLocationManager testSession;
    private final Transformer operatorResolver;
    private final Settings2 settingsHolder;
    private final RootChecker rootChecker;
    /**
     * Accumulated report pairs. It is null until an add method calls getOrCreateParams, and null
     * again after drainParams or reset. Duplicate keys are all kept because it is a plain list.
     */
    private List<NameValuePair> pendingParams;

    public ReportParamsBuilder(Context context, NetworkLocationManager testSession, Settings2 settingsHolder, Transformer operatorResolver, RootChecker rootChecker) {

        this.context = context;
        this.operatorResolver = operatorResolver;
        this.testSession = testSession;
        this.settingsHolder = settingsHolder;
        this.rootChecker = rootChecker;
    }

    /**
     * Converts a byte count through SpeedUnit.kbps and truncates the converted value to an int
     * before turning it into text.
     */
    private String formatKbps(long bytes) {
        return Integer.toString((int) SpeedUnit.kbps.bytesToUnits(bytes));
    }

    /**
     * Snapshots start-of-test state into the result: Wi-Fi SSID, BSSID and RSSI, the session
     * values stored through setConnectionType, setDownloadThreads and setRssi, the last known
     * location with its source, and the serving cell id. When no location is known the location
     * fields are left untouched. The setDownloadThreads value is later reported as preConnType,
     * and StartCell_Int as start_cell_id.
     */
    public void addClientInfo(TestResult testResult) { // start of TestResult
        WifiState wifiState = new WifiState(context);

        testResult.setWifiSsid(wifiState.getSsid());
        testResult.setWifiBssid(wifiState.getBssid());
        testResult.setWifiRssi(Integer.toString(wifiState.getRssi())); // Get wifiRssi

        Location location = testSession.getLastLocation();
        LocationProvider locationSource = testSession.getLocationSource();

        testResult.setConnectionType(testSession.getCurrentCellId());
        testResult.setDownloadThreads(testSession.getNetworkTypeOf(context));  // get network info
        testResult.setRssi(testSession.getNetworkTypeNow());

        if (location != null) {
            testResult.setLatitude(location.getLatitude());
            testResult.setLongitude(location.getLongitude());

            testResult.setAccuracy(location.getAccuracy());

            testResult.setState(locationSource);
        }

        // getCellId gives -1 when no cell is known. A JSON failure is only logged and keeps the
        // Wi-Fi and location values already set.
        try {
            int cellId = getCellId();
            // Stores both the formatted id and the raw integer; only the raw form is read back
            // when params are built.
            testResult.putJsonString(NetworkLocationManager.formatCellId(cellId), "StartCell");
            testResult.putJsonString(Integer.toString(cellId), "StartCell_Int");
        } catch (JSONException e) {
            Log.e("TestResultReport", "JSON Data error in TestResult", e);
        }
    }

    /**
     * Records end-of-test state: the serving cell, the network operator code from
     * TelephonyManager, and the network type stored through setUploadThreads, which becomes
     * postConnType in the report.
     */
    public void addEndCellInfo(TestResult testResult) { // end of TestResult
        try {
            testResult.putJsonString(NetworkLocationManager.formatCellId(getCellId()), "EndCell");
            testResult.putJsonString(getNetworkOperator2(), "MccMnc");
        } catch (JSONException e) {
            Log.e("TestResultReport", "JSON Data error in TestResult", e);
        }

        testResult.setUploadThreads(testSession.getNetworkTypeOf(context));  // get network info
    }

    /**
     * Hands the caller the accumulated list and clears the field so the next report starts empty.
     * If nothing was added, a new empty list is returned.
     */
    public List<NameValuePair> drainParams() {
        // Grab them and forget them
        List<NameValuePair> params = getOrCreateParams();
        pendingParams = null;

        return params;
    }

    private String getNetworkOperator2() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = telephonyManager.getNetworkOperator();

        return networkOperator;
    }

    /**
     * Returns the serving cell's id: the base station id for a CDMA location, the cell id for a
     * GSM location, and -1 when there is no location or it is neither type. The CDMA branch is
     * only taken at API level ECLAIR or above.
     */
    private int getCellId() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        CellLocation cellLocation = telephonyManager.getCellLocation();

        int id = -1;

        if (cellLocation != null) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR
                    && cellLocation instanceof CdmaCellLocation) {
                CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                id = cdmaCellLocation.getBaseStationId();
            } else if (cellLocation instanceof GsmCellLocation) {
                GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                id = gsmCellLocation.getCid();
            }
        }

        return id;
    }

    /**
     * Adds the core measurements, where -1 marks a missing download, upload or latency. When all
     * three are missing only a warning is logged and the report is still built. The method ends by
     * appending the device, network and telephony params.
     */
    public void addResultParams(TestResult testResult, TestSessionConfig sessionState) {
        List<NameValuePair> params = getOrCreateParams();

        if ((testResult.getDownload() == -1)
                && (testResult.getUpload() == -1)
                && (testResult.getLatency() == -1)) {
            Log.w("TestResultReport", "postResultData: Download, upload and latency values do not exist.");
        }

        params.add(new BasicNameValuePair("guid", testResult.getServerAddress()));

        String download = formatKbps(testResult.getDownload());
        String upload = formatKbps(testResult.getUpload());
        String latency = Integer.toString(testResult.getLatency());

        // have try one more time to update the location
        testSession.refreshGpsLocation();
        Location gpsLocation = testSession.getLastLocation();
        if(gpsLocation != null){//not null
            testResult.setLatitude(gpsLocation.getLatitude());
            testResult.setLongitude(gpsLocation.getLongitude());
            testResult.setAccuracy(gpsLocation.getAccuracy());
        }

        params.add(new BasicNameValuePair("latitude", SpeedTestDatabase.getDecimalFormat().format(testResult.getLatitude())));
        params.add(new BasicNameValuePair("longitude", SpeedTestDatabase.getDecimalFormat().format(testResult.getLongitude())));
        if (gpsLocation != null) {
            params.add(new BasicNameValuePair("altitude", SpeedTestDatabase.getDecimalFormat().format(gpsLocation.getAltitude())));
            addFloatParam(params, "locAccuracy", gpsLocation.getAccuracy());
        }
        params.add(new BasicNameValuePair("coord_src", Integer.toString(testResult.getState().getCode())));
        params.add(new BasicNameValuePair("download", download));
        params.add(new BasicNameValuePair("upload", upload));
        params.add(new BasicNameValuePair("ping", latency));
        params.add(new BasicNameValuePair("jitter", Float.toString(testResult.getJitter())));

        params.add(new BasicNameValuePair("ploss_sent", Integer.toString(testResult.getSampleCount())));
        params.add(new BasicNameValuePair("ploss_recv", Integer.toString(testResult.getFailedSampleCount())));

        // "dct" carries the value stored by setRssi in addClientInfo, which came from the
        // session's getNetworkTypeNow.
        params.add(new BasicNameValuePair("dct", Integer.toString(testResult.getRssi())));

        addDeviceAndResultParams(params, testResult, sessionState);
    }

    /**
     * Picks the first traceroute record whose host is not in the background config's host list;
     * with no records or no such record nothing is added. At most the first two hops are reported,
     * as a JSON array of ip and millisecond time, followed by the destination latency.
     */
    public void addTraceRouteParams(TraceRouteReport trRecord, TestSessionConfig sessionState) {
        List<String> skipHosts = sessionState.getBgConfig().getHosts();
        List<TraceRouteReport.TraceRouteRecord> records = trRecord.getRoutes();
        TraceRouteReport.TraceRouteRecord record = null;
        if(records != null){
            // find the entry that is *not* in the skipHosts list.
            for(TraceRouteReport.TraceRouteRecord traceRouteRecord : records) {
                if(!skipHosts.contains(traceRouteRecord.getHost())) {
                    record = traceRouteRecord;
                    break;

                }
            }
        }

        if (record == null) {
            return;
        }

        JsonWriter jsonWriter = new JsonWriter("TestReportBuilder");
        JSONArray results = new JSONArray();
        List<TraceHop> recordHops = record.getHops();
        for (TraceHop hop : recordHops) {
            // Checking the array length at the top of the loop stops once two objects are
            // appended; with five hops, only hops 0 and 1 are written.
            if (results.length() == 2) { // only the first two hops are reported
                break;
            }

            JSONObject hop_data = new JSONObject();
            TraceHost host = record.latestHostOf(hop);
            jsonWriter.putIfNotNull(hop_data, "ip", record.hostIpOf(host));

            // TimeUnit truncates, so 15,900 microseconds becomes 15 ms.
            long millis = TimeUnit.MICROSECONDS.toMillis(host.getTimeMicros());
            jsonWriter.putIfNotNull(hop_data, "time", millis);

            jsonWriter.putAt(results, results.length(), hop_data);
        }

        // Uses the field directly rather than getOrCreateParams, so an earlier add call in this
        // report must already have created the list.
        List<NameValuePair> params = pendingParams;
        addParam(params, "tr", results.toString());
        // The latency is derived from the full hop list, not just the two hops reported above.
        addTraceRouteLatency(params, recordHops, record);
    }

    /**
     * Copies every entry of the display query map into the pending list, in the map's iteration
     * order.
     */
    public void addExtraParams() {
        List<NameValuePair> params = getOrCreateParams();
        DisplayQueryParams extraParams = createExtraParamsProvider();
        Map<String, String> extraParamMap = extraParams.toMap();
        for (String key : extraParamMap.keySet()) {
            addParam(params, key, extraParamMap.get(key));
        }
    }

    @Unguarded
    protected DisplayQueryParams createExtraParamsProvider() {
        return new DisplayQueryParams(context);
    }

    @Unguarded
    void addTraceRouteLatency(List<NameValuePair> params, List<TraceHop> hops, TraceRouteReport.TraceRouteRecord record) {
        if (hops.size() != 0 && record != null) {
            TraceHop lastHop = hops.get(hops.size() - 1);
            TraceHost lastHost = record.latestHostOf(lastHop);
            // If the ip of last host equals to the last entry of tracerouter, add a new entry to
            // represent the ping time to the destination host of tracerouting
            if (lastHost.getIP().equals(record.getIp())) {
                long microseconds = lastHost.getTimeMicros();
                addLongParam(params, "trLatencyN", TimeUnit.MICROSECONDS.toMillis(microseconds));
            }
        }
    }

    /**
     * Appends everything except the core measurements: customer index, connection types, IPs,
     * build fields, app version, persistent id, thread counts, Wi-Fi, time zone, operator and cell
     * data, signal strength, tags, samples, root state and DNS report. A null sessionState skips
     * the thread counts, configTag and samples rather than failing.
     */
    protected void addDeviceAndResultParams(List<NameValuePair> params, TestResult testResult, TestSessionConfig sessionState) {
        if (testResult == null) throw new NullPointerException("testResult is null");

        VersionProvider versionInfo = createAppVersionInfo();
        PersistentId settings = getSettings();
        TestTimeZoneInfo timeZoneInfo = new TestTimeZoneInfo(testResult);

        int serverIndex = testSession.getServerIndex();

        // -1 from getServerIndex means no index, so customer_id is omitted.
        if (serverIndex != -1) {
            params.add(new BasicNameValuePair("customer_id", Integer.toString(serverIndex)));
        }

        // These read back the values that addClientInfo and addEndCellInfo stored through
        // setDownloadThreads and setUploadThreads.
        params.add(new BasicNameValuePair("preConnType", Integer.toString(testResult.getDownloadThreads())));
        params.add(new BasicNameValuePair("postConnType", Integer.toString(testResult.getUploadThreads())));

        params.add(new BasicNameValuePair("preDeviceIpAddress", testResult.getInternalIp()));
        params.add(new BasicNameValuePair("postDeviceIpAddress", testResult.getPublicIp()));

        params.add(new BasicNameValuePair("serverid", Long.toString(testResult.getServerId())));
        params.add(new BasicNameValuePair("imei", testSession.getDeviceId2()));

        params.add(new BasicNameValuePair("android_api", Integer.toString(Build.VERSION.SDK_INT)));

        params.add(new BasicNameValuePair("fingerprint", Build.FINGERPRINT));
        params.add(new BasicNameValuePair("brand", Build.BRAND));
        params.add(new BasicNameValuePair("device", Build.DEVICE));
        params.add(new BasicNameValuePair("hardware", DeviceHardware.getHardware()));
        params.add(new BasicNameValuePair("build_id", Build.ID));
        params.add(new BasicNameValuePair("manufacturer", Build.MANUFACTURER));
        params.add(new BasicNameValuePair("model", Build.MODEL));
        params.add(new BasicNameValuePair("product", Build.PRODUCT));

        params.add(new BasicNameValuePair("radio", RadioCompat.getRadioVersion()));

        // App version info
        params.add(new BasicNameValuePair("appversion", versionInfo.getVersionName().getVersion()));
        params.add(new BasicNameValuePair("appversion_extended", versionInfo.getAppVersion().getVersion()));

        addParam(params, "dg", settings.getId());

        params.add(new BasicNameValuePair("appversion_extended", versionInfo.getAppVersion().getVersion()));

        if (sessionState != null) {
            SuiteConfig suiteConfig;
            // TCP tests take thread counts from getSuiteConfig, every other protocol from
            // getV2Config.
            if (testResult.getProtocol() == TestResult.Protocol.Tcp) {
                suiteConfig = sessionState.getSuiteConfig();
            } else {
                suiteConfig = sessionState.getV2Config();
            }
            params.add(new BasicNameValuePair("dtc", Integer.toString(suiteConfig.getDownloadThreadCount())));
            params.add(new BasicNameValuePair("utc", Integer.toString(suiteConfig.getUploadThreadCount())));
        }

        // Present only if addClientInfo ran and managed to write it.
        String cellId = testResult.getJsonString("StartCell_Int");
        if (cellId != null) {
            params.add(new BasicNameValuePair("start_cell_id", cellId));
        }

        params.add(new BasicNameValuePair("wifi_ssid", testResult.getWifiSsid()));
        params.add(new BasicNameValuePair("wifi_bssid", testResult.getWifiBssid()));
        params.add(new BasicNameValuePair("wifi_rssi", testResult.getWifiRssi()));

        WifiState wifiState = new WifiState(context);
        // wifi_secure is sent only when the security status could be determined; otherwise the key
        // is absent rather than given a default.
        if (wifiState.getSecurityStatus().hasValue()) {
            boolean secure = wifiState.getSecurityStatus().getValue();
            params.add(new BasicNameValuePair("wifi_secure", secure ? "1" : "0"));
        }

        addWifiParams(params);

        params.add(new BasicNameValuePair("timezone_id", timeZoneInfo.getTimeZoneId()));
        params.add(new BasicNameValuePair("timezone_offset", Integer.toString(timeZoneInfo.getTimeZoneOffset())));

        // Everything in this block shares one catch. A failure in any call drops the remaining
        // telephony params but keeps those already added and every param added after the block.
        try {
            TelephonyManager telephonyManager = TelephonyManagerCompat.getTelephonyManager(context);
            String dsv = telephonyManager.getDeviceSoftwareVersion();
            int phoneType = telephonyManager.getPhoneType();
            String networkOperator = telephonyManager.getNetworkOperator();
            String networkOperatorName = telephonyManager.getNetworkOperatorName();
            String networkCountryIso = telephonyManager.getNetworkCountryIso();
            String simOperator = telephonyManager.getSimOperator();
            String simOperatorName = telephonyManager.getSimOperatorName();
            // The SIM's name and numeric code are passed to the operator resolver. When the
            // resolver is disabled, or its result is null, the alt_sim keys are sent as empty
            // strings.
            CellServiceState serviceState = new CellServiceState("", simOperatorName, simOperator);
            CellServiceState altSim;
            if (operatorResolver.isEnabled()) {
                altSim = operatorResolver.transform(serviceState);
            } else {
                altSim = new CellServiceState("", "", "");
            }

            // Null telephony strings are sent as empty strings, so each key is present even when
            // the platform returns null.
            params.add(new BasicNameValuePair("network_operator", networkOperator == null ? "" : networkOperator));
            params.add(new BasicNameValuePair("network_operator_name", networkOperatorName == null ? "" : networkOperatorName));
            params.add(new BasicNameValuePair("network_operator_country", networkCountryIso == null ? "" : networkCountryIso));
            params.add(new BasicNameValuePair("sim_operator", simOperator == null ? "" : simOperator));
            params.add(new BasicNameValuePair("sim_operator_name", simOperatorName == null ? "" : simOperatorName));
            params.add(new BasicNameValuePair("alt_sim_operator", (altSim != null) ? altSim.getOperatorNumeric() : ""));
            params.add(new BasicNameValuePair("alt_sim_operator_alpha_short", (altSim != null) ? altSim.getOperatorAlphaShort() : ""));
            params.add(new BasicNameValuePair("alt_sim_operator_alpha_long", (altSim != null) ? altSim.getOperatorAlphaLong() : ""));
            params.add(new BasicNameValuePair("dsv", dsv == null ? "" : dsv));
            params.add(new BasicNameValuePair("pt", Integer.toString(phoneType)));

            // These parameters may not be available
            addParam(params, "imsi", telephonyManager.getSubscriberId());

            // Same CDMA/GSM split as getCellId, but GSM also reports the location area code. No
            // cell keys are added when the location is absent or of another type.
            CellLocation cellLocation = telephonyManager.getCellLocation();

            if (cellLocation != null) {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ECLAIR
                        && cellLocation instanceof CdmaCellLocation) {
                    CdmaCellLocation cdmaCellLocation = (CdmaCellLocation) cellLocation;
                    params.add(new BasicNameValuePair("cdma_cell_id", Integer.toString(cdmaCellLocation.getBaseStationId())));
                } else if (cellLocation instanceof GsmCellLocation) {
                    GsmCellLocation gsmCellLocation = (GsmCellLocation) cellLocation;
                    params.add(new BasicNameValuePair("gsm_cell_id", Integer.toString(gsmCellLocation.getCid())));
                    params.add(new BasicNameValuePair("gsm_lac", Integer.toString(gsmCellLocation.getLac())));
                }
            }
        } catch (Exception e) {
            Log.e("TestResultReport", "Error getting TelephonyManager instance", e);
        }

        // Sent only while the provider is listening. The seven values are joined by commas in a
        // fixed order, and Locale.US keeps the digits formatted the same under every device
        // locale.
        if (SignalStrengthCompat.get().isListening()) {
            SignalStrengthCompat.SignalStrengthProvider strength = SignalStrengthCompat.get();
            String signal = String.format(Locale.US
                    ,"%d,%d,%d,%d,%d,%d,%d"
                    ,strength.getCdmaDbm()
                    ,strength.getCdmaEcio()
                    ,strength.getEvdoDbm()
                    ,strength.getEvdoEcio()
                    ,strength.getEvdoSnr()
                    ,strength.getGsmBitErrorRate()
                    ,strength.getGsmSignalStrength()
            );
            params.add(new BasicNameValuePair("signal", signal));
        }

        // A null or empty tag is not sent.
        String configTag = sessionState != null ? sessionState.getTag() : null;
        if (!TextUtils.isEmpty(configTag)) {
            params.add(new BasicNameValuePair("configTag", configTag));
        }

        if (testResult.getProtocol() != null) {
            params.add(new BasicNameValuePair("testmethod", testResult.getProtocol().toString()));
        }

        if (!TextUtils.isEmpty(testResult.getTestId())) {
            addParam(params, "suiteNotice", testResult.getTestId());
        }

        addSamples(params, testResult, sessionState);
        params.add(new BasicNameValuePair("isRooted", Boolean.toString(rootChecker.isRooted())));

        addResolveHostReport(params, testResult.getResolveHostReport());
    }

    /**
     * Adds the DNS report as a JSON array string. Nothing is added when the report is absent or
     * the serializer returns null.
     */
    private void addResolveHostReport(List<NameValuePair> params, ResolveHostReport resolveHostReport) {
        if (resolveHostReport != null) {
            JSONArray serializedResolveHostReport = (new DnsReportSerializer()).toJsonArray(resolveHostReport);
            if (serializedResolveHostReport != null) {
                addParam(params, "resolveHostReport", serializedResolveHostReport.toString());
            }
        }
    }

    @Unguarded
    protected VersionProvider createAppVersionInfo() {
        return new VersionProvider(context);
    }

    @Unguarded
    protected PersistentId getSettings() {
        return PersistentIdFactory.create();
    }

    /**
     * Drops any collected params without returning them.
     */
    public void reset() {
        pendingParams = null;
    }

    /**
     * Adds the link speed whenever a WifiManager is available. Frequency and 5 GHz support are
     * added only when the compat helpers can supply them on this platform level.
     */
    private void addWifiParams(List<NameValuePair> params) {
        Result<WifiManager> managerResult = WifiManagerCompat.getWifiManager(context);

        if (managerResult.hasValue()) {
            WifiManager manager = managerResult.getValue();
            final WifiInfo info = manager.getConnectionInfo();
            addIntParam(params, "wifi_link_speed", info.getLinkSpeed());

            Result<Integer> freqResult = WifiInfoCompat.getFrequency(info);
            if (freqResult.hasValue()) {
                addIntParam(params, "wifi_frequency", freqResult.getValue());
            }

            Result<Boolean> wifiFrequency = WifiManagerCompat.is5GHzBandSupported(manager);
            if (wifiFrequency.hasValue()) {
                addBooleanParam(params, "wifi_is_5GHz_supported", wifiFrequency.getValue());
            }
        }
    }

    /**
     * Samples are serialized only when a session config exists and asks for sample upload.
     */
    private void addSamples(List<NameValuePair> params, TestResult testResult, TestSessionConfig sessionState) {
        if (sessionState == null || !sessionState.isUploadSamples()) {
            return;
        }

        JSONObject serializedSamples = (new SampleSerializer()).toJson(testResult);
        params.add(new BasicNameValuePair("samples", serializedSamples.toString()));
    }

    private void addParam(List<NameValuePair> params, String key, String value) {
        params.add(new BasicNameValuePair(key, value));
    }

    private void addIntParam(List<NameValuePair> params, String key, int value) {
        addParam(params, key, Integer.toString(value));
    }

    private void addLongParam(List<NameValuePair> params, String key, long value) {
        addParam(params, key, Long.toString(value));
    }

    private void addFloatParam(List<NameValuePair> params, String key, float value) {
        addParam(params, key, Float.toString(value));
    }

    private void addBooleanParam(List<NameValuePair> params, String key, boolean value) {
        addParam(params, key, Boolean.toString(value));
    }

    /**
     * Creates the shared list lazily, so every add call in one report appends to the same instance
     * until drainParams or reset clears it.
     */
    private List<NameValuePair> getOrCreateParams() {
        if (pendingParams == null) {
            pendingParams = new ArrayList<>();
        }

        return pendingParams;
    }

    /**
     * Nothing is added for a null info or an empty id. gaidOptOut carries the limit-ad-tracking
     * flag.
     */
    public void addAdvertisingIds(AdvertisingIdClient.Info info) {
        if (info != null && !TextUtils.isEmpty(info.getId())){
            List<NameValuePair> params = getOrCreateParams();
            params.add(new BasicNameValuePair("gaid", info.getId()));
            params.add(new BasicNameValuePair("gaidOptOut", Boolean.toString(info.isLimitAdTrackingEnabled())));
        }
    }

    /**
     * The list has to be created first because both helpers append to the field directly.
     */
    public void addTelephonyFromJson(JSONObject metaDataJson) {
        getOrCreateParams();
        addCellInfosFromJson(metaDataJson);
        addCellLocationFromJson(metaDataJson);
    }

    /**
     * Adds telephony.cellLocation as a JSON string when that path holds an object.
     */
    private void addCellLocationFromJson(JSONObject metaDataJson) {
        Result<JSONObject> cellLocation = JsonUtils.valueAtPath(metaDataJson, JSONObject.class, "telephony", "cellLocation");
        if (cellLocation.hasValue()) {
            addParam(pendingParams, "cellLocation", cellLocation.getValue().toString());
        }
    }

    /**
     * Reads telephony.cellInfos and keeps only entries whose isRegistered is true; entries marked
     * false or lacking the flag are dropped. An element that is not an object is logged and
     * skipped. For example, three cells with one registered produce a one-element array, and none
     * registered adds no key.
     */
    private void addCellInfosFromJson(JSONObject metaDataJson) {
        Result<JSONArray> cellInfosResult =
                JsonUtils.valueAtPath(metaDataJson, JSONArray.class, "telephony", "cellInfos");
        if (cellInfosResult.hasValue()) {
            JSONArray filtered = new JSONArray();
            JSONArray cellInfosArray = cellInfosResult.getValue();
            for (int i = 0; i < cellInfosArray.length(); ++i) {
                try {
                    JSONObject info = cellInfosArray.getJSONObject(i);
                    Result<Boolean> isRegisteredResult =
                            JsonUtils.valueAtPath(info, Boolean.class, "isRegistered");
                    if (isRegisteredResult.hasValue() && isRegisteredResult.getValue()) {
                        filtered.put(info);
                    }
                } catch (JSONException e) {
                    Log.e("TestResultReport", "Error searching report", e);
                }
            }

            // Only add non-empty arrays.
            if (filtered.length() > 0) {
                addParam(pendingParams, "cellInfos", filtered.toString());
            }
        }
    }
}
