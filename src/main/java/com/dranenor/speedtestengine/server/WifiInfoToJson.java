/*
 * Serializes a WifiInfo connection snapshot into a typed JSONObject, returning null for null
 * input. Most values come straight from WifiInfo getters. Frequency goes through WifiInfoCompat
 * and the supplicant state through putEnum. The SSID is included only when the network is not
 * reported as hidden.
 */
package com.dranenor.speedtestengine.server;

import android.net.wifi.WifiInfo;

import com.dranenor.androidcompat.WifiInfoCompat;

import org.json.JSONObject;

public class WifiInfoToJson {
    protected final JsonWriter builder;

    public WifiInfoToJson() {
        builder = new JsonWriter("WifiInfoToJson");
    }

    public JSONObject toJson(WifiInfo wifiInfo) {
        JSONObject info = null;
        if (wifiInfo != null) {
            info = builder.newTypedObject(wifiInfo);

            builder.putIfNotNull(info, "BSSID", wifiInfo.getBSSID());
            builder.put(info, "frequency", WifiInfoCompat.getFrequency(wifiInfo));
            builder.putIfNotNull(info, "ipAddress", wifiInfo.getIpAddress());
            builder.putIfNotNull(info, "linkSpeed", wifiInfo.getLinkSpeed());
            builder.putIfNotNull(info, "macAddress", wifiInfo.getMacAddress());
            builder.putIfNotNull(info, "networkId", wifiInfo.getNetworkId());
            builder.putIfNotNull(info, "rssi", wifiInfo.getRssi());
            builder.putEnum(info, "supplicantState", wifiInfo.getSupplicantState());

            // getHiddenSSID() may throw a NullPointerException; treat that as not hidden.
            boolean hidden = false;
            try {
                hidden = wifiInfo.getHiddenSSID();
            } catch (NullPointerException ignore) {}
            // hiddenSSID is written even when getHiddenSSID threw; in that case its value is
            // false.
            builder.putIfNotNull(info, "hiddenSSID", hidden);

            // A hidden network's SSID is left out entirely. When getHiddenSSID threw, hidden stays
            // false and the SSID is written.
            if (!hidden) {
                builder.putIfNotNull(info, "SSID", wifiInfo.getSSID());
            }
        }
        return info;
    }
}
