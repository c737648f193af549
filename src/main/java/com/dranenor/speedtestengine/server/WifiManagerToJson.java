/*
 * Serializes a WifiManager's capabilities and current state into one typed JSONObject. It nests
 * DHCP info, connection info and, optionally, scan results. The nested serializers come from a
 * WifiJsonHelpers instance given at construction, so a WifiJsonHelpers subclass passed to the
 * protected constructor can substitute them. Capability flags are read through WifiManagerCompat;
 * the other values come from WifiManager getters directly.
 */
package com.dranenor.speedtestengine.server;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;

import com.dranenor.androidcompat.WifiManagerCompat;
import com.dranenor.func.Func1;

import org.json.JSONObject;

public class WifiManagerToJson {
    private final JsonWriter builder;
    private final WifiJsonHelpers mHelpers;
    /**
     * Set once at construction. The no-argument constructor sets it to true.
     */
    private final boolean mIncludeScanResults;

    public WifiManagerToJson() {
        this(new JsonWriter("WifiManagerToJson"), new WifiJsonHelpers(), true);
    }
    public WifiManagerToJson(boolean includeScanResults) {
        this(new JsonWriter("WifiManagerToJson"), new WifiJsonHelpers(), includeScanResults);
    }
    protected WifiManagerToJson(JsonWriter builder, WifiJsonHelpers helpers, boolean includeScanResults) {
        this.builder = builder;
        mHelpers = helpers;
        mIncludeScanResults = includeScanResults;
    }

    /**
     * A null manager gives null and no helper is created.
     */
    public JSONObject toJson(WifiManager wifiManager) {
        JSONObject info = null;
        if (wifiManager != null) {
            info = builder.newTypedObject(wifiManager);

            builder.put(info, "5GHzBandSupported", WifiManagerCompat.is5GHzBandSupported(wifiManager));
            builder.put(info, "deviceToApRttSupported", WifiManagerCompat.isDeviceToApRttSupported(wifiManager));
            builder.put(info, "enhancedPowerReportingSupported", WifiManagerCompat.isEnhancedPowerReportingSupported(wifiManager));
            builder.put(info, "p2pSupported", WifiManagerCompat.isP2pSupported(wifiManager));
            builder.put(info, "preferredNetworkOffloadSupported", WifiManagerCompat.isPreferredNetworkOffloadSupported(wifiManager));
            builder.put(info, "scanAlwaysAvailable", WifiManagerCompat.isScanAlwaysAvailable(wifiManager));
            builder.put(info, "tdlsSupported", WifiManagerCompat.isTdlsSupported(wifiManager));

            builder.putIfNotNull(
                    info,
                    "wifiEnabled",
                    wifiManager.isWifiEnabled()
            );
            builder.putIfNotNull(
                    info,
                    "wifiState",
                    wifiManager.getWifiState()
            );
            // The helpers create new DHCP and connection-info serializers on every toJson call;
            // nothing is cached between calls.
            builder.putIfNotNull(
                    info,
                    "dhcpInfo",
                    mHelpers.newDhcpToJson()
                            .toJson(wifiManager.getDhcpInfo())
            );
            builder.putIfNotNull(
                    info,
                    "wifiInfo",
                    mHelpers.newWifiInfoToJson().toJson(wifiManager.getConnectionInfo())
            );
            // When the flag is false, the scanResults key is never written and getScanResults is
            // not called.
            if(mIncludeScanResults){
                builder.putArrayIfNotEmpty(
                    info,
                    "scanResults",
                    builder.toJsonArrayMapped(
                        wifiManager.getScanResults(),
                        new Func1<JSONObject, ScanResult>()
                        {
                            // This is a field of the anonymous mapper, so one ScanResultSerializer
                            // is created per toJson call and reused for every scan result in that
                            // call.
                            final ScanResultSerializer scanResultToJson = mHelpers.newScanResultToJson();
                            @Override
                            public JSONObject call(ScanResult scanResult)
                            {
                                return scanResultToJson.toJson(scanResult);
                            }
                        }
                    )
                );
            }
        }
        return info;
    }

    /**
     * Factory for the nested serializers; each method returns a new instance on every call.
     */
    protected static class WifiJsonHelpers {
        public DhcpInfoSerializer newDhcpToJson() {
            return new DhcpInfoSerializer();
        }
        public ScanResultSerializer newScanResultToJson() {
            return new ScanResultSerializer();
        }
        public WifiInfoToJson newWifiInfoToJson() {
            return new WifiInfoToJson();
        }
    }
}
