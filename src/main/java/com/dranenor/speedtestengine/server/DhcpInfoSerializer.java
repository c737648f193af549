/*
 * Copies the integer fields of an Android DhcpInfo into a JSONObject from the writer's
 * newTypedObject, and returns null for a null input.
 */
package com.dranenor.speedtestengine.server;

import android.net.DhcpInfo;

import org.json.JSONObject;

public class DhcpInfoSerializer
{
    protected final JsonWriter jsonHelper = new JsonWriter("DhcpInfoToJson");

    public JSONObject toJson(DhcpInfo di)
    {
        if (di == null) {
            return null;
        }

        JSONObject obj = jsonHelper.newTypedObject(di);

        // DhcpInfo fields are plain ints, so addresses and the netmask are written as packed
        // integers, not dotted strings.
        jsonHelper.putIfNotNull(obj, "dns1", di.dns1);
        jsonHelper.putIfNotNull(obj, "dns2", di.dns2);
        jsonHelper.putIfNotNull(obj, "gateway", di.gateway);
        jsonHelper.putIfNotNull(obj, "ipAddress", di.ipAddress);
        jsonHelper.putIfNotNull(obj, "leaseDuration", di.leaseDuration);
        jsonHelper.putIfNotNull(obj, "netmask", di.netmask);
        jsonHelper.putIfNotNull(obj, "serverAddress", di.serverAddress);

        return obj;
    }
}
