/*
 * Builds a JSON snapshot of the device's telephony, connectivity, Wi-Fi and network-interface
 * state. The static factory picks a report class by SDK level, and each newer class extends the
 * one before it. Each level overrides only the hooks whose platform calls it can use: cell infos
 * from 17, per-Network details from 21 and subscriptions from 22. buildReport stores the options
 * in an instance field and then fills the sections in a fixed order through a shared JsonWriter.
 * Per-item serializers come from a ReportSerializers instance held by each report object.
 */
package com.dranenor.speedtestengine;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.NeighboringCellInfo;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import com.dranenor.android.AndroidVersion;
import com.dranenor.androidcompat.SubscriptionManagerCompat;
import com.dranenor.androidcompat.TelephonyManagerCompat;
import com.dranenor.framework.Result;
import com.dranenor.func.Func1;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;
import com.dranenor.speedtestengine.server.CellInfoToJson;
import com.dranenor.speedtestengine.server.CellLocationSerializer;
import com.dranenor.speedtestengine.server.ConnectivityReport;
import com.dranenor.speedtestengine.server.JsonWriter;
import com.dranenor.speedtestengine.server.LinkPropertiesSerializer;
import com.dranenor.speedtestengine.server.NeighboringCellSerializer;
import com.dranenor.speedtestengine.server.NetworkCapabilitiesSerializer;
import com.dranenor.speedtestengine.server.NetworkInfoSerializer;
import com.dranenor.speedtestengine.server.NetworkInterfaceSerializer;
import com.dranenor.speedtestengine.server.SubscriptionInfoJsonWriter;
import com.dranenor.speedtestengine.server.WifiManagerToJson;

public abstract class EnvironmentReporter
{

    /**
     * Checks the SDK level against three thresholds in ascending order. For example, level 16 gets
     * DefaultEnvironmentReport, 19 gets EnvironmentReportV17, 21 gets EnvironmentReportV21, and 22
     * or higher gets EnvironmentReportV22.
     */
    public static EnvironmentReporter create(Context context)
    {
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return new DefaultEnvironmentReport(context);
        }
        else if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return new EnvironmentReportV17(context);
        } else if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP_MR1) {
            return new EnvironmentReportV21(context);
        } else {
            return new EnvironmentReportV22(context);
        }
    }

    /**
     * DefaultEnvironmentReport implements this, and every version-specific class here inherits
     * that implementation. Each call returns a new JSONObject and replaces the options that the
     * Wi-Fi section reads.
     */
    abstract public JSONObject buildReport(final ReportOptions options);

    /**
     * The default ReportOptions has enabled set to true, so this is the same as buildReport with
     * an enabled Wi-Fi setting.
     */
    public JSONObject report()
    {
        return buildReport(new ReportOptions());
    }

    /**
     * Holds a single flag, so equals and hashCode depend only on it: two enabled instances are
     * equal and both hash to 1.
     */
    public static class ReportOptions implements Cloneable
    {
        /**
         * Only reportSettingsSerializer reads this flag, and it passes it to the WifiManagerToJson
         * constructor.
         */
        private boolean enabled = true;

        public ReportOptions()
        {
        }

        public void setEnabled(boolean enabled)
        {
            this.enabled = enabled;
        }

        @Override
        public boolean equals(Object o)
        {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            ReportOptions that = (ReportOptions) o;

            return enabled == that.enabled;
        }

        @Override
        public int hashCode()
        {
            return (enabled ? 1 : 0);
        }
    }


    /**
     * Each section calls one of these methods once and reuses the result for every item in that
     * section. A subclass can override a method to supply a different serializer.
     */
    @SuppressWarnings("deprecation")
    static protected class ReportSerializers
    {
        public CellInfoToJson cellInfoSerializer()
        {
            return CellInfoToJson.create();
        }

        public CellLocationSerializer cellLocationSerializer()
        {
            return new CellLocationSerializer();
        }

        public NeighboringCellSerializer neighboringCellSerializer()
        {
            return new NeighboringCellSerializer();
        }

        public NetworkInfoSerializer networkInfoSerializer()
        {
            return new NetworkInfoSerializer();
        }

        /**
         * Wraps a NetworkInfoSerializer obtained from networkInfoSerializer, so an override of
         * that method also changes how the active network is written.
         */
        public ConnectivityReport activeNetworkSerializer()
        {
            return new ConnectivityReport(networkInfoSerializer());
        }

        public LinkPropertiesSerializer linkPropertiesSerializer()
        {
            return LinkPropertiesSerializer.create();
        }

        public NetworkCapabilitiesSerializer networkCapabilitiesSerializer()
        {
            return NetworkCapabilitiesSerializer.create();
        }

        public WifiManagerToJson reportSettingsSerializer(final ReportOptions options)
        {
            return new WifiManagerToJson(options.enabled);
        }

        public SubscriptionInfoJsonWriter subscriptionSerializer()
        {
            return SubscriptionInfoJsonWriter.create();
        }

        public NetworkInterfaceSerializer networkInterfaceSerializer()
        {
            return new NetworkInterfaceSerializer();
        }
    }


    /**
     * Used below SDK 17; its cell-info and subscription hooks add nothing, so the telephony
     * section holds at most the cell location and neighboring cells.
     */
    protected static class DefaultEnvironmentReport extends EnvironmentReporter
    {
        /**
         * Every key is written through this writer; each class passes its own name to the
         * constructor.
         */
        protected final JsonWriter reportNode;
        protected final ReportSerializers serializers;
        protected final Context context;
        /**
         * Not final because buildReport assigns it on each call; addWifi reads it, so it must be
         * set before the sections are built.
         */
        protected ReportOptions options;

        public DefaultEnvironmentReport(Context context)
        {
            this(new JsonWriter("EnvironmentReport"), context);
        }

        protected DefaultEnvironmentReport(JsonWriter reportNode, Context context)
        {
            this.reportNode = reportNode;
            this.context = context;
            this.serializers = new ReportSerializers();
        }

        /**
         * Empty at this level; EnvironmentReportV17 fills in the "cellInfos" key.
         */
        protected void addCellInfos(TelephonyManager tm, JSONObject json)
        {
        }

        protected void addSubscriptions(JSONObject telephony)
        {
            // Does nothing below API22
        }

        @Override
        public JSONObject buildReport(final ReportOptions options)
        {
            // Must come before addWifi, which passes this field to the Wi-Fi serializer.
            this.options = options;
            JSONObject report = new JSONObject();

            // Sections are added in this order. A failure to list network interfaces only drops
            // the last key, because the others are already in the report.
            addTelephony(report);
            addConnectivity(report);
            addWifi(report);
            addNetworkInterfaces(report);

            return report;
        }

        private void addTelephony(JSONObject report)
        {
            JSONObject telephony = new JSONObject();
            // Attached before it is filled, so the "telephony" key appears even when no
            // TelephonyManager is available and the object stays empty.
            reportNode.put(report, "telephony", telephony);
            TelephonyManager tm = TelephonyManagerCompat.getTelephonyManager(context);
            // Without a TelephonyManager, none of the four telephony sub-sections is written.
            if (tm != null) {
                addCellInfos(tm, telephony);
                addCellLocation(tm, telephony);
                addNeighboringCells(tm, telephony);
                addSubscriptions(telephony);
            }
        }

        private void addNeighboringCells(TelephonyManager tm, JSONObject telephony)
        {
            // Maps each neighboring cell through one serializer; "neighboringCellInfos" is added
            // only when the resulting array has items.
            JSONArray cells = reportNode.toJsonArrayMapped(
                tm.getNeighboringCellInfo(),
                new Func1<Object, NeighboringCellInfo>()
                {
                    final NeighboringCellSerializer serializer = serializers.neighboringCellSerializer();

                    @Override
                    public Object call(NeighboringCellInfo input)
                    {
                        return serializer.toJson(input);
                    }
                }
            );
            reportNode.putArrayIfNotEmpty(telephony, "neighboringCellInfos", cells);
        }

        private void addCellLocation(TelephonyManager tm, JSONObject telephony)
        {
            // The key is left out when the serializer returns null for the current cell location.
            JSONObject cellLocation = serializers.cellLocationSerializer().toJson(tm.getCellLocation());
            reportNode.putIfNotNull(telephony, "cellLocation", cellLocation);
        }

        private void addConnectivity(JSONObject report)
        {
            JSONObject connectivity = new JSONObject();
            // As with telephony, "connectivity" is present even without a ConnectivityManager.
            reportNode.put(report, "connectivity", connectivity);
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (cm != null) {
                JSONObject activeNetwork = serializers.activeNetworkSerializer().toJson(cm);
                reportNode.putIfNotNull(connectivity, "activeNetworkInfo", activeNetwork);
                JSONArray networks = collectNetworks(cm);
                reportNode.putArrayIfNotEmpty(connectivity, "networks", networks);
            }
        }

        /**
         * Returns null when the platform reports no networks. Each NetworkInfo that serializes to
         * non-null is wrapped as {"networkInfo": ...}, and one that serializes to null is dropped.
         * For example, 3 infos with one null result give an array of 2 entries.
         */
        protected JSONArray collectNetworks(ConnectivityManager cm)
        {
            JSONArray networks = null;
            NetworkInfo[] infos = cm.getAllNetworkInfo();
            if (infos != null && infos.length != 0) {
                networks = new JSONArray();
                NetworkInfoSerializer serializer = serializers.networkInfoSerializer();
                for (NetworkInfo info : infos) {
                    JSONObject network = new JSONObject();
                    JSONObject serialized = serializer.toJson(info);
                    if (serialized != null) {
                        reportNode.put(network, "networkInfo", serialized);
                        networks.put(network);
                    }
                }
            }
            return networks;
        }

        private void addWifi(JSONObject report)
        {
            // The "wifi" key is absent when there is no WifiManager or the serializer returns
            // null.
            WifiManager wm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
            if (null != wm) {
                JSONObject serialized = serializers.reportSettingsSerializer(options).toJson(wm);
                reportNode.putIfNotNull(report, "wifi", serialized);
            }
        }

        private void addNetworkInterfaces(JSONObject report)
        {
            Enumeration<NetworkInterface> interfaces;
            // On SocketException the failure is logged and the method returns, so
            // "networkInterfaces" is missing but the earlier sections stay in the report.
            try {
                interfaces = NetworkInterface.getNetworkInterfaces();
            } catch (SocketException e) {
                DevMetrics.logError("Reporting", "Network interfaces: could not retrieve",
                        LogFormat.describeException(e, "No exception given"));
                return;
            }

            JSONArray json = serializers.networkInterfaceSerializer().toJsonArray(interfaces);
            reportNode.putIfNotNull(report, "networkInterfaces", json);
        }
    }

    /**
     * Used for SDK 17 up to but not including 21; adds the cellInfos list to the telephony
     * section.
     */
    protected static class EnvironmentReportV17 extends DefaultEnvironmentReport
    {
        public EnvironmentReportV17(Context context)
        {
            this(new JsonWriter("EnvironmentReportV17"), context);
        }

        public EnvironmentReportV17(JsonWriter reportNode, Context context)
        {
            super(reportNode, context);
        }

        @Override
        protected void addCellInfos(TelephonyManager tm, JSONObject telephony)
        {
            // The compat call returns a Result; when it is not ok, no "cellInfos" key is written.
            Result<List<CellInfo>> cellInfos = TelephonyManagerCompat.getAllCellInfo(tm);
            if (cellInfos.isOk()) {
                JSONArray cells = reportNode.toJsonArrayMapped(
                    cellInfos.getValue(),
                    new Func1<Object, CellInfo>()
                    {
                        final private CellInfoToJson serializer = serializers.cellInfoSerializer();

                        @Override
                        public Object call(CellInfo input)
                        {
                            return serializer.toJson(input);
                        }
                    }
                );

                reportNode.putArrayIfNotEmpty(telephony, "cellInfos", cells);
            }
        }
    }

    /**
     * Used for SDK 21; replaces the NetworkInfo listing with one entry per Network, built from the
     * ConnectivityManager's lookups for that Network.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected static class EnvironmentReportV21 extends EnvironmentReportV17
    {
        public EnvironmentReportV21(Context context)
        {
            this(new JsonWriter("EnvironmentReportV21"), context);
        }

        public EnvironmentReportV21(JsonWriter reportNode, Context context)
        {
            super(reportNode, context);
        }

        @Override
        protected JSONArray collectNetworks(ConnectivityManager cm)
        {
            JSONArray networks = null;
            Network[] infos = cm.getAllNetworks();
            if (infos != null && infos.length != 0) {
                networks = new JSONArray();
                NetworkInfoSerializer infoSerializer = serializers.networkInfoSerializer();
                LinkPropertiesSerializer propertySerializer = serializers.linkPropertiesSerializer();
                NetworkCapabilitiesSerializer capabilitySerializer =
                    serializers.networkCapabilitiesSerializer();
                // Each entry carries up to three keys, each written only if its serializer returns
                // non-null. The entry is appended even when all three are missing, which yields an
                // empty object in the array.
                for (Network network : infos) {
                    JSONObject data = new JSONObject();

                    JSONObject info = infoSerializer.toJson(cm.getNetworkInfo(network));
                    reportNode.putIfNotNull(data, "networkInfo", info);

                    JSONObject properties = propertySerializer.toJson(cm.getLinkProperties(network));
                    reportNode.putIfNotNull(data, "linkProperties", properties);

                    NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
                    JSONObject capabilityJson = capabilitySerializer.toJson(capabilities);
                    reportNode.putIfNotNull(data, "networkCapabilities", capabilityJson);

                    networks.put(data);
                }
            }
            return networks;
        }
    }

    /**
     * Used for SDK 22 and above; adds the active subscriptions to the telephony section.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    protected static class EnvironmentReportV22 extends EnvironmentReportV21
    {
        public EnvironmentReportV22(Context context)
        {
            this(new JsonWriter("EnvironmentReportV22"), context);
        }

        public EnvironmentReportV22(JsonWriter reportNode, Context context)
        {
            super(reportNode, context);
        }

        @Override
        protected void addSubscriptions(JSONObject telephony)
        {
            // The compat call's value is read directly; when it is null the "subscriptionInfos"
            // key is not written.
            SubscriptionManager sm =
                SubscriptionManagerCompat.getSubscriptionManager(context).getValue();
            if (sm != null) {
                reportNode.putArrayIfNotEmpty(
                    telephony,
                    "subscriptionInfos",
                    reportNode.toJsonArrayMapped(
                        sm.getActiveSubscriptionInfoList(),
                        new Func1<Object, SubscriptionInfo>()
                        {
                            final SubscriptionInfoJsonWriter writer =
                                serializers.subscriptionSerializer();

                            @Override
                            public Object call(SubscriptionInfo input)
                            {
                                // The writer receives the SubscriptionManager along with each
                                // SubscriptionInfo.
                                return writer.toJson(input, sm);
                            }
                        }
                    )
                );
            }
        }
    }
}
