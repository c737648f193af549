/*
 * Serializes an Android NetworkInfo into a JSON object with its two state enums, its type codes,
 * its extra text and its connection flags, and returns null for a null input.
 */
package com.dranenor.speedtestengine.server;

import android.net.NetworkInfo;

import org.json.JSONObject;

/**
 * Turn NetworkInfo into JSONObject
 *
 */
public class NetworkInfoSerializer
{
    protected final JsonWriter jsonHelper = new JsonWriter("NetworkInfoToJson");

    public JSONObject toJson(NetworkInfo ni)
    {
        if (ni == null) {
            return null;
        }

        JSONObject obj = jsonHelper.newTypedObject(ni);
        // The state values go through putEnum, while the other fields use putIfNotNull.
        jsonHelper.putEnum(obj, "detailedState", ni.getDetailedState());
        // getExtraInfo and getReason can return null, which putIfNotNull guards against. The int
        // and boolean getters below are primitives and never null.
        jsonHelper.putIfNotNull(obj, "extraInfo", ni.getExtraInfo());
        jsonHelper.putIfNotNull(obj, "reason", ni.getReason());
        jsonHelper.putEnum(obj, "state", ni.getState());
        jsonHelper.putIfNotNull(obj, "subtype", ni.getSubtype());
        jsonHelper.putIfNotNull(obj, "type", ni.getType());
        jsonHelper.putIfNotNull(obj, "available", ni.isAvailable());
        jsonHelper.putIfNotNull(obj, "connected", ni.isConnected());
        jsonHelper.putIfNotNull(obj, "connectedOrConnecting", ni.isConnectedOrConnecting());
        jsonHelper.putIfNotNull(obj, "failover", ni.isFailover());
        jsonHelper.putIfNotNull(obj, "roaming", ni.isRoaming());
        return obj;
    }
}
