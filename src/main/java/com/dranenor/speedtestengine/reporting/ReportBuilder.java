/*
 * Assembles one device report as a JSON object, filled in phases: "pre" and "start" data when a
 * test begins, "post" and "end" data when it finishes, plus network addresses and caller-supplied
 * fragments in between. Each contribution is built into a JsonReportBuilder, usually on the
 * calling thread. It is then merged on the shared executor by mergeIntoReport, which copies the
 * report's current JSON, adds the update and sends the whole object back to the report. The report
 * itself is created by a task that the constructor queues on the same executor, so every merge
 * needs that task to have run first. If it has not, the update is logged and dropped. saveReport
 * and publishReport are mutually exclusive: only the first of the two may be called, and only
 * once.
 */
package com.dranenor.speedtestengine.reporting;

import static com.dranenor.speedtestengine.reporting.ReportKeys.CATEGORY_CONSTANTS;
import static com.dranenor.speedtestengine.reporting.ReportKeys.CATEGORY_CORE;
import static com.dranenor.speedtestengine.reporting.ReportKeys.CATEGORY_EXTENDED;
import static com.dranenor.speedtestengine.reporting.ReportKeys.CATEGORY_LOCATION;
import static com.dranenor.speedtestengine.reporting.ReportKeys.CATEGORY_NETWORK;
import static com.dranenor.speedtestengine.reporting.ReportKeys.CATEGORY_POWER;
import static com.dranenor.speedtestengine.reporting.ReportKeys.PHASE_END;
import static com.dranenor.speedtestengine.reporting.ReportKeys.PHASE_PRE;
import static com.dranenor.speedtestengine.reporting.ReportKeys.PHASE_START;

import android.content.Context;
import android.location.Location;
import android.os.Build;
import android.telephony.CellLocation;
import android.telephony.TelephonyManager;
import android.telephony.cdma.CdmaCellLocation;
import android.telephony.gsm.GsmCellLocation;
import android.text.TextUtils;
import android.util.Log;

import bolts.Task;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.dranenor.androidcompat.RadioCompat;
import com.dranenor.androidcompat.TelephonyManagerCompat;
import com.dranenor.compatibility.DeviceHardware;
import com.dranenor.compatibility.SignalStrengthCompat;
import com.dranenor.framework.ThrowableResult;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.app.RootChecker;
import com.dranenor.speedtest.app.VersionProvider;
import com.dranenor.speedtest.suite.DeviceIpInfo;
import com.dranenor.speedtest.suite.InterfaceInfo;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;
import com.dranenor.speedtestengine.CellServiceState;
import com.dranenor.speedtestengine.EnvironmentReporter;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.PersistentId;
import com.dranenor.speedtestengine.PersistentIdFactory;
import com.dranenor.speedtestengine.Settings2;
import com.dranenor.speedtestengine.Transformer;
import com.dranenor.speedtestengine.WifiState;
import com.dranenor.speedtestengine.reporting.subreports.LocationReport;
import com.dranenor.speedtestengine.reporting.subreports.PowerReport;
import com.dranenor.speedtestengine.server.ThrowableJson;

import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

import org.json.JSONObject;

public class ReportBuilder {

    private static final String LOG_TAG = "ReportBuilder";
    /**
     * Lifecycle values for the state field. Only STATE_IDLE allows saveReport or publishReport,
     * which move the state to RUNNING or FINISHED and so block any later call to either method.
     */
    public static final int STATE_IDLE = 0;
    public static final int STATE_RUNNING = 1;
    public static final int STATE_FINISHED = 2;
    private final ExecutorService executor;
    private final Context context;
    /**
     * Source of the preferences-file value written by the network markers and of the "MyIp" string
     * stored in the pre-phase external IP.
     */
    private final Settings2 networkInfo;
    /**
     * Supplies the device id, the GPS refresh and last location, the location source and the
     * current network type for the constants and core sections.
     */
    private final NetworkLocationManager deviceInfo;
    /**
     * When enabled, maps the SIM operator's CellServiceState to the alternate operator names
     * recorded in the core section.
     */
    private final Transformer simInfo;
    private final ReportRunner reportSink;
    private final RootChecker rootInfo;
    private final EnvironmentReporter reportExtras;
    private final VersionProvider appInfo;
    private final PowerReport powerSubreport;
    private final LocationReport locationSubreport;
    /**
     * Checked and changed on the calling thread by saveReport and publishReport, not on the
     * executor.
     */
    private int state = STATE_IDLE;
    /**
     * Assigned by the load task on the executor. It stays null until that task completes, or for
     * good if reportFactory.createReport throws.
     */
    private JsonReportSink report;
    private final ReportFactory reportFactory;

    /**
     * Passed unchanged to reportExtras.buildReport for both the pre and the post extended
     * sections.
     */
    private final EnvironmentReporter.ReportOptions reportOptions;

    /**
     * Source-only marker for string parameters that are report keys or path segments. It has no
     * effect at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface ReportBuilderTag
    {
    }


    /**
     * A null guid is rejected before any field is assigned. The constructor ends by queuing the
     * report load, so it returns before the report exists.
     */
    public ReportBuilder(Context context, ExecutorService executor, Settings2 networkInfo, RootChecker rootInfo,
                         ReportRunner reportSink, NetworkLocationManager deviceInfo, Transformer simInfo,
                         EnvironmentReporter reportExtras, VersionProvider appInfo,
                         PowerReport powerSubreport,
                         LocationReport locationSubreport,
                         ReportFactory reportFactory,
                         String guid, int type,
                         EnvironmentReporter.ReportOptions reportOptions)
    {
        if (guid == null) {
            throw new NullPointerException("Null guid given");
        }
        this.executor = executor;
        this.context = context;
        this.networkInfo = networkInfo;
        this.rootInfo = rootInfo;
        this.deviceInfo = deviceInfo;
        this.simInfo = simInfo;
        this.reportSink = reportSink;
        this.reportExtras = reportExtras;
        this.appInfo = appInfo;
        this.powerSubreport = powerSubreport;
        this.locationSubreport = locationSubreport;
        this.reportFactory = reportFactory;
        this.reportOptions = reportOptions;
        loadReport(guid, type);
    }

    /**
     * The returned Task is discarded. An exception from createReport is captured inside that Task
     * rather than thrown here, which leaves report null and makes later merges log errors.
     */
    private void loadReport(final String guid, final int type)
    {
        Task.call(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                report = reportFactory.createReport(guid, type);
                return null;
            }
        }, executor);
    }

    /**
     * Records the initiating IP, then collects the pre-report. Both merges are queued on the
     * executor in that order.
     */
    public void startReport(String ip)
    {
        addInitiationConfig(ip);
        runPreReport();
    }

    private void addInitiationConfig(String ip)
    {
        final JsonReportBuilder builder = new JsonReportBuilder();
        builder.putPath(ip, "config", "initiation");
        addToReport(builder.getJson());
    }

    public void finishReport()
    {
        collectPostReport();
    }

    /**
     * The IP is read from info inside the executor task, not at call time, so info must remain
     * usable until the task runs.
     */
    public void addNetworkEnd(final InterfaceInfo info)
    {
        final JsonReportBuilder builder = new JsonReportBuilder();
        Task.call(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                // Stored at end.network.deviceIpAddress, the counterpart of the start entry
                // written by addNetworkStart.
                builder.putPath(info.getIp(), PHASE_END, CATEGORY_NETWORK, "deviceIpAddress");
                mergeIntoReport(builder.getJson());
                return null;
            }
        }, this.executor);
    }

    /**
     * Writes the interface IP and the external IP as siblings under start.network. Both are read
     * on the executor.
     */
    public void addNetworkStart(final DeviceIpInfo info)
    {
        final JsonReportBuilder builder = new JsonReportBuilder();
        Task.call(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                builder.putPath(info.getInterfaceInfo().getIp(), PHASE_START, CATEGORY_NETWORK, "deviceIpAddress");
                builder.putPath(info.getExternalIp(), PHASE_START, CATEGORY_NETWORK, "externalIpAddress");
                mergeIntoReport(builder.getJson());
                return null;
            }
        }, this.executor);
    }

    /**
     * Writes the preferences-file value into start.network.deviceIpAddress, the same path that
     * addNetworkStart fills with an IP address.
     */
    @Deprecated
    public void addStartMarker()
    {
        addNetworkMarker(PHASE_START);
    }

    @Deprecated
    public void addEndMarker()
    {
        addNetworkMarker(PHASE_END);
    }

    /**
     * The marker becomes the first path segment, so the value lands at
     * <marker>.network.deviceIpAddress.
     */
    private void addNetworkMarker(@ReportBuilderTag final String marker)
    {
        final JsonReportBuilder builder = new JsonReportBuilder();
        Task.call(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                addNetworkFields(builder, marker, CATEGORY_NETWORK, "deviceIpAddress");
                mergeIntoReport(builder.getJson());
                return null;
            }
        }, this.executor);
    }

    /**
     * Each vararg is one nesting level. The path "start","network","deviceIpAddress" yields
     * {"start":{"network":{"deviceIpAddress":value}}}.
     */
    private void addNetworkFields(JsonReportBuilder builder, @ReportBuilderTag String... paths)
    {
        builder.putPath(networkInfo.getPrefsFile(), paths);
    }


    /**
     * The constants, core, extended, power, location and time-zone data are all gathered on the
     * calling thread. The advertising-id lookup, which is a blocking Play Services call, and the
     * root check run on the executor just before the single merge.
     */
    protected void collectPreReport()
    {
        final JsonReportBuilder builder = new JsonReportBuilder();
        builder.putPath(buildConstants(), CATEGORY_CONSTANTS);
        builder.putPath(buildCoreReport(), PHASE_PRE, CATEGORY_CORE);
        // Copies the stored "MyIp" preference, or null when it is absent, into pre.externalIp.
        builder.putPath(networkInfo.getString("MyIp", null), PHASE_PRE, "externalIp");
        builder.putPath(reportExtras.buildReport(reportOptions), PHASE_PRE, CATEGORY_EXTENDED);
        builder.putPath(powerSubreport.toJson(context), PHASE_START, CATEGORY_POWER);
        builder.putPath(locationSubreport.toJson(), PHASE_START, CATEGORY_LOCATION);
        // These time-zone fields go at the top level of the report, in addition to the copy that
        // buildCoreReport puts inside pre.core.
        addTimeZoneFields(builder, new Date(), TimeZone.getDefault());
        Task.call(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                addGaidFields(builder);
                addRootedFlag(builder);
                mergeIntoReport(builder.getJson());
                return null;
            }
        }, executor);
    }

    /**
     * The whole report is rewritten on each call: its current JSON is copied, the updates are laid
     * over it and the result is passed to send. A null report means the load task has not finished
     * or has failed, and the update is lost.
     */
    void mergeIntoReport(JSONObject updates)
    {
        if (report == null) {
            DevMetrics.logError("Reporting", "mergeIntoReportSBW: No report to update");
        } else {
            JsonReportBuilder builder = new JsonReportBuilder(report.toJson());
            builder.putAll(updates);
            report.send(builder.getJson());
        }
    }

    /**
     * Lands in the constants section alongside the fields from buildConstants, but is merged later
     * on the executor.
     */
    private void addRootedFlag(JsonReportBuilder builder)
    {
        builder.putPath(rootInfo.isRooted(), CATEGORY_CONSTANTS, "isRooted");
    }

    /**
     * Build and device identity values, the app version and a device guid. getRuntimeState builds
     * a new PersistentId through the factory on each call.
     */
    private JSONObject buildConstants()
    {
        JsonReportBuilder builder = new JsonReportBuilder();
        builder.put(Build.VERSION.SDK_INT, "androidApi");
        builder.put(Build.FINGERPRINT, "fingerprint");
        builder.put(Build.BRAND, "brand");
        builder.put(Build.DEVICE, "device");
        builder.put(deviceInfo.getDeviceId2(), "deviceId");
        String hardware = DeviceHardware.getHardware();
        builder.put(hardware, "hardware");
        builder.put(Build.ID, "buildId");
        builder.put(Build.MANUFACTURER, "manufacturer");
        builder.put(Build.MODEL, "model");
        builder.put(Build.PRODUCT, "product");
        String radio = RadioCompat.getRadioVersion();
        builder.put(radio, "radio");
        builder.put(getAppInfo().getAppVersion().getVersion(), "appversion");
        PersistentId id = getRuntimeState();
        builder.put(id.getId(), "deviceGuid");
        return builder.getJson();
    }

    /**
     * Point-in-time snapshot used for both the pre and the post core sections. Location fields are
     * written only when a last location exists. All telephony fields share one try block, so a
     * failure at any step skips the remaining telephony fields but still records the signal and
     * connection type.
     */
    @Unguarded
    JSONObject buildCoreReport()
    {
        JsonReportBuilder builder = new JsonReportBuilder();
        Date time = new Date();
        builder.put(time, "timestamp");
        addTimeZoneFields(builder, time, TimeZone.getDefault());
        addWifiFields(builder);
        deviceInfo.refreshGpsLocation();
        Location location = deviceInfo.getLastLocation();
        if (location != null) {
            builder.put(location.getLatitude(), "latitude");
            builder.put(location.getLongitude(), "longitude");
            builder.put(location.getAccuracy(), "accuracy");
            builder.put(location.getAltitude(), "altitude");
            builder.put(deviceInfo.getLocationSource(), "locationSrc");
        }
        builder.put(deviceInfo.getNetworkTypeNow(), "dct");
        try {
            TelephonyManager telephonyManager = TelephonyManagerCompat.getTelephonyManager(context);
            String operatorNumber = telephonyManager.getSimOperator();
            String operatorName = telephonyManager.getSimOperatorName();
            // The SIM operator name and number are passed to the transformer only when it is
            // enabled. A disabled transformer or a null result falls back to an all-empty state,
            // so the alt operator keys are always written, as empty strings in that case.
            CellServiceState retained = new CellServiceState("", operatorName, operatorNumber);
            CellServiceState transformed = null;
            if (simInfo.isEnabled()) {
                transformed = simInfo.transform(retained);
            }
            if (transformed == null) {
                transformed = new CellServiceState("", "", "");
            }

            builder.put(telephonyManager.getNetworkOperator(), "networkOperator");
            builder.put(telephonyManager.getNetworkOperatorName(), "networkOperatorName");
            builder.put(telephonyManager.getNetworkCountryIso(), "networkOperatorCountry");

            builder.put(telephonyManager.getSimOperator(), "simOperator");
            builder.put(telephonyManager.getSimOperatorName(), "simOperatorName");

            builder.put(simInfo.isEnabled(), "altSimOperator");
            builder.put(transformed.getOperatorAlphaShort(), "altSimOperatorAlphaShort");
            builder.put(transformed.getOperatorAlphaLong(), "altSimOperatorAlphaLong");

            builder.put(telephonyManager.getDeviceSoftwareVersion(), "dsv");

            builder.put(telephonyManager.getPhoneType(), "pt");
            builder.put(telephonyManager.getSubscriberId(), "imsi");

            CellLocation location1 = telephonyManager.getCellLocation();
            if (location1 != null) {
                // Both branches also write startCellId, so the cell id is available under one key
                // whatever the phone type. Other CellLocation subclasses add no cell fields.
                if (Build.VERSION.SDK_INT >= 5 && location1 instanceof CdmaCellLocation) {
                    CdmaCellLocation cdma = (CdmaCellLocation) location1;
                    builder.put(cdma.getBaseStationId(), "cdmaCellId");
                    builder.put(cdma.getBaseStationId(), "startCellId");
                } else if (location1 instanceof GsmCellLocation) {
                    GsmCellLocation gsm = (GsmCellLocation) location1;
                    builder.put(gsm.getCid(), "gsmCellId");
                    builder.put(gsm.getCid(), "startCellId");
                    builder.put(gsm.getLac(), "gsmLac");
                }
            }
        } catch (Exception e) {
            NetworkLocationManager.getInstance().getDelegates().errorWithCause(LOG_TAG, "Error getting TelephonyManager instance", e);
        }

        // Present only while the provider is listening. The string holds seven integers in a fixed
        // order: CDMA dBm, CDMA Ec/Io, EVDO dBm, EVDO Ec/Io, EVDO SNR, GSM bit error rate and GSM
        // signal strength. Locale.US keeps the digits and minus signs in ASCII form.
        SignalStrengthCompat.SignalStrengthProvider signalProvider = getSignalStrength();
        if (signalProvider != null) {
            String signalStr = String.format(Locale.US, "%d,%d,%d,%d,%d,%d,%d",
                    signalProvider.getCdmaDbm(),
                    signalProvider.getCdmaEcio(),
                    signalProvider.getEvdoDbm(),
                    signalProvider.getEvdoEcio(),
                    signalProvider.getEvdoSnr(),
                    signalProvider.getGsmBitErrorRate(),
                    signalProvider.getGsmSignalStrength()
            );
            builder.put(signalStr, "signal");
        }
        builder.put(deviceInfo.getNetworkTypeOf(context), "connType");
        return builder.getJson();
    }

    /**
     * Mirrors collectPreReport under post and end but omits constants, top-level time zone,
     * advertising id and root flag. The snapshots are taken on the calling thread and only the
     * merge is deferred.
     */
    protected void collectPostReport()
    {
        final JsonReportBuilder builder = new JsonReportBuilder();
        builder.putPath(buildCoreReport(), ReportKeys.PHASE_POST, ReportKeys.CATEGORY_CORE);
        builder.putPath(reportExtras.buildReport(reportOptions), ReportKeys.PHASE_POST, ReportKeys.CATEGORY_EXTENDED);
        builder.putPath(powerSubreport.toJson(context), PHASE_END, ReportKeys.CATEGORY_POWER);
        builder.putPath(locationSubreport.toJson(), PHASE_END, ReportKeys.CATEGORY_LOCATION);

        Task.call(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                mergeIntoReport(builder.getJson());
                return null;
            }
        }, executor);
    }


    @Unguarded
    VersionProvider getAppInfo()
    {
        return appInfo;
    }

    /**
     * Overridable source of the device guid. The default creates a new PersistentId through the
     * factory each time.
     */
    @Unguarded
    protected PersistentId getRuntimeState()
    {
        return PersistentIdFactory.create();
    }

    /**
     * A null date or time zone adds nothing. The offset includes daylight saving at the given date
     * and is converted to seconds, so -18000000 ms becomes -18000.
     */
    @Unguarded
    void addTimeZoneFields(JsonReportBuilder builder, Date date, TimeZone timeZone)
    {
        if (date == null || timeZone == null) {
            return;
        }
        builder.put(timeZone.getID(), "timezoneId");
        long offset = timeZone.getOffset(date.getTime());
        builder.put(offset / 1000, "timezoneOffset");
    }

    /**
     * Any exception, a null Info or an empty id leaves the builder untouched. gaidOptOut is
     * written only together with a non-empty gaid.
     */
    private void addGaidFields(JsonReportBuilder builder)
    {
        AdvertisingIdClient.Info gaidInfo = null;
        try {
            gaidInfo = fetchAdvertisingInfo(context);
        } catch (Exception e) {
            Log.d(LOG_TAG, "Failed to get gaid: " + LogFormat.describe(e));
            return;
        }
        if (gaidInfo == null) {
            return;
        }
        String gaid = gaidInfo.getId();
        if (TextUtils.isEmpty(gaid)) {
            return;
        }
        builder.put(gaid, "gaid");
        boolean limitAdTracking = gaidInfo.isLimitAdTrackingEnabled();
        builder.put(limitAdTracking, "gaidOptOut");
    }

    private AdvertisingIdClient.Info fetchAdvertisingInfo(Context context)
            throws GooglePlayServicesNotAvailableException, IOException,
            GooglePlayServicesRepairableException
    {
        return AdvertisingIdClient.getAdvertisingIdInfo(context);
    }


    /**
     * Returns the shared provider only while it is listening. Callers treat null as meaning no
     * signal data.
     */
    @Unguarded
    SignalStrengthCompat.SignalStrengthProvider getSignalStrength()
    {
        if (SignalStrengthCompat.get().isListening()) {
            return SignalStrengthCompat.get();
        }
        return null;
    }

    /**
     * Nothing is written unless the Wi-Fi state reports a connection.
     */
    private void addWifiFields(JsonReportBuilder builder)
    {
        WifiState wifi = createWifiInfo();
        if (!wifi.isConnected()) {
            return;
        }
        builder.put(wifi.getSsid(), "wifiSsid");
        builder.put(wifi.getBssid(), "wifiBssid");
        builder.put(wifi.getRssi(), "wifiRssi");

        Object sub;
        // wifiSecure holds either the security boolean or, when the lookup produced a throwable, a
        // JSON description of it.
        ThrowableResult<Boolean> result = wifi.getSecurityStatus();
        if (result.hasValue()) {
            sub = wifi.getSecurityStatus().getValue();
        } else {
            sub = createThrowableSubReport(result.getThrowable());
        }
        builder.put(sub, "wifiSecure");
    }

    @Unguarded
    protected WifiState createWifiInfo()
    {
        return new WifiState(context);
    }

    /**
     * Throws IllegalStateException unless this is the first call to saveReport or publishReport.
     * The pipeline receives whatever report the load task assigned, which may be null.
     */
    public void saveReport()
    {
        checkNotInProgress();
        state = STATE_RUNNING;
        Task.call(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                reportSink.runPipeline(report);
                return null;
            }
        }, executor);
    }

    /**
     * Shares the one-shot guard with saveReport. The flush itself runs on the executor after any
     * merges already queued there.
     */
    public void publishReport()
    {
        checkNotInProgress();
        state = STATE_FINISHED;

        Task.call(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                report.flush();
                return null;
            }
        }, executor);
    }

    /**
     * Any state other than idle fails, and the message carries the numeric state, for example 1
     * after saveReport.
     */
    private void checkNotInProgress()
    {
        if (state != STATE_IDLE) {
            throw new IllegalStateException("ReportBuilder not in progress: " + state);
        }
    }


    /**
     * A null throwable is replaced by a placeholder exception and logged, so a JSON object is
     * always returned.
     */
    public JSONObject createThrowableSubReport(Throwable throwable)
    {
        Throwable t = throwable;
        if (t == null) {
            DevMetrics.logError("Reporting", "createThrowableSubReport: No exception given");
            t = new Exception("No exception given");
        }
        return new ThrowableJson("ReportBuilderImpl").toJson(t);
    }


    /**
     * With paths, partialReport is nested under them, so paths "a","b" give
     * {"a":{"b":partialReport}}. With no paths it is merged at the top level as is. The wrapping
     * happens on the calling thread and the merge is queued on the executor.
     */
    public void addToReport(JSONObject partialReport, @ReportBuilderTag String... paths)
    {
        final JSONObject json;
        if (paths.length >= 1) {
            JsonReportBuilder builder = new JsonReportBuilder();
            builder.putPath(partialReport, paths);
            json = builder.getJson();
        } else {
            json = partialReport;
        }
        Task.call(new Callable<Void>()
        {
            @Override
            public Void call() throws Exception
            {
                mergeIntoReport(json);
                return null;
            }
        }, executor);
    }

    /**
     * Overridable hook between startReport and collectPreReport.
     */
    @Unguarded
    protected void runPreReport()
    {
        collectPreReport();
    }
}
