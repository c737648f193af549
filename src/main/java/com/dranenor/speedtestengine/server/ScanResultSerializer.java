/*
 * Serializes a Wi-Fi ScanResult to JSON and returns null for a null input. The public fields are
 * copied directly, and the remaining attributes are read through ScanResultCompat.
 */
package com.dranenor.speedtestengine.server;

import android.net.wifi.ScanResult;

import com.dranenor.androidcompat.ScanResultCompat;

import org.json.JSONObject;

public class ScanResultSerializer
{
    protected final JsonWriter jsonHelper = new JsonWriter("ScanResultToJson");

    public JSONObject toJson(ScanResult scanResult)
    {
        if (scanResult == null) {
            return null;
        }

        JSONObject obj = jsonHelper.newTypedObject(scanResult);

        // BSSID, SSID and capabilities are Strings that may be null, hence putIfNotNull; frequency
        // and level are primitive ints.
        jsonHelper.putIfNotNull(obj, "BSSID", scanResult.BSSID);
        jsonHelper.putIfNotNull(obj, "SSID", scanResult.SSID);
        jsonHelper.putIfNotNull(obj, "capabilities", scanResult.capabilities);
        jsonHelper.putIfNotNull(obj, "frequency", scanResult.frequency);
        jsonHelper.putIfNotNull(obj, "level", scanResult.level);

        // The compat values are written with put, unconditionally. What each helper returns where
        // the platform lacks the field is decided inside ScanResultCompat.
        jsonHelper.put(obj, "centerFreq0", ScanResultCompat.getCenterFreq0(scanResult));
        jsonHelper.put(obj, "centerFreq1", ScanResultCompat.getCenterFreq1(scanResult));
        jsonHelper.put(obj, "channelWidth", ScanResultCompat.getChannelWidth(scanResult));
        jsonHelper.put(obj, "operatorFriendlyName", ScanResultCompat.getOperatorFriendlyName(scanResult));
        jsonHelper.put(obj, "timestamp", ScanResultCompat.getTimestamp(scanResult));
        jsonHelper.put(obj, "venueName", ScanResultCompat.getVenueName(scanResult));

        return obj;
    }
}
