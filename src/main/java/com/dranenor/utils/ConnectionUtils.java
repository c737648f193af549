/*
 * Prepares a URLConnection with 10-second connect and read timeouts and the app's User-Agent. Call
 * it before connecting, because request properties cannot be set once connected.
 */
package com.dranenor.utils;

import android.content.Context;

import com.dranenor.net.http.UserAgent;

import java.net.URLConnection;

public class ConnectionUtils {

    private static final int TIMEOUT_MS = 10 * 1000;

    /**
     * Sets the connect and read timeouts and the app's User-Agent.
     */
    public static void applyConnectionProperties(Context context, URLConnection connection) {
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        connection.setRequestProperty("User-Agent", UserAgent.create(context).getUserAgent());
    }
}
