package com.dranenor.speedtestengine.server;

import android.net.ConnectivityManager;

import org.json.JSONObject;

/**
 * Turns the active network of a ConnectivityManager into JSON (null when there is none).
 */
public class ConnectivityReport
{
    private final NetworkInfoSerializer networkInfoSerializer;

    public ConnectivityReport(NetworkInfoSerializer networkInfoSerializer)
    {
        this.networkInfoSerializer = networkInfoSerializer;
    }

    public JSONObject toJson(ConnectivityManager cm)
    {
        // cm must not be null; a missing active network is handed on as null.
        return networkInfoSerializer.toJson(cm.getActiveNetworkInfo());
    }
}
