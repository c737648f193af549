/*
 * Adds app, device, network and location details as query parameters to a page URL. Each build
 * clears the fields, refills them from system and app services, and appends every value in a fixed
 * order; DisplayQueryParams adds further display parameters last. The boolean passed to
 * buildParams only sets the inapp flag: 1 for buildInAppUrl and 0 for buildExternalUrl.
 */
package com.dranenor.speedtest.softfacade.fragments;

import android.content.Context;
import android.location.Location;
import android.net.Uri;
import android.telephony.TelephonyManager;

import com.dranenor.speedtest.app.VersionProvider;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.SpeedTestDatabase;
import com.dranenor.speedtestengine.server.DisplayQueryParams;

public class UrlParamBuilder {
    private String carrier;
    private String appVersion;
    private String latitude;
    private String longitude;
    private String model;
    private String network;
    private String osVersion;
    private final Context context;
    private String deviceId;

    public UrlParamBuilder(Context context) {
        this.context = context;
    }

    public String buildInAppUrl(String url) {
        return buildParams(url, false);
    }

    public String buildExternalUrl(String url) {
        return buildParams(url, true);
    }

    private String buildParams(String url, boolean vpn)
    {
        // The fields are refreshed on every call, so one builder can be reused without carrying
        // old values into a new URL.
        clearFields();
        readAppVersion();
        readCarrier();
        readLocation();
        readModel();
        readNetwork();
        readOsVersion();
        readDeviceId();

        // buildUpon keeps any query the URL already has; new parameters go after it, and the
        // builder encodes their values.
        Uri.Builder uri = Uri.parse(url).buildUpon();

        appendParam(uri, "inapp", vpn ? "0" : "1");
        appendParam(uri, "appver", appVersion);
        appendParam(uri, "carrier", carrier);
        appendParam(uri, "lat", latitude);
        appendParam(uri, "lon", longitude);
        appendParam(uri, "model", model);
        appendParam(uri, "network", network);
        appendParam(uri, "osver", osVersion);

        appendParam(uri, "device_id", deviceId);

        new DisplayQueryParams(context).appendTo(uri);

        return uri.build().toString();
    }

    private void clearFields() {
        carrier = null;
        appVersion = null;
        latitude = null;
        longitude = null;
        model = null;
        network = null;
        osVersion = null;

    }

    /**
     * A null value becomes an empty string, so each key appears in every result, for example
     * carrier= when no telephony service is available.
     */
    private void appendParam(Uri.Builder uri, String name, String value) {
        if (value == null) {
            value = "";
        }
        uri.appendQueryParameter(name, value);
    }

    private void readAppVersion() {
        VersionProvider v = new VersionProvider(context);
        appVersion = v.getAppVersion().getVersion();
    }

    private void readCarrier() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // When the telephony service is unavailable, carrier stays null and is sent empty.
        if (manager != null) {
            carrier = manager.getNetworkOperatorName();
        }
    }

    private void readLocation() {
        NetworkLocationManager nlm = NetworkLocationManager.getInstance();
        Location loc = nlm.getLastLocation();
        // With no last known location both coordinates are sent empty; otherwise both use the
        // database's shared decimal format.
        if (loc != null) {
            latitude = SpeedTestDatabase.getDecimalFormat().format(loc.getLatitude());
            longitude = SpeedTestDatabase.getDecimalFormat().format(loc.getLongitude());
        }
    }

    private void readModel() {
        model = android.os.Build.MODEL;
    }

    private void readNetwork() {
        // Sent as the numeric network type code written in decimal.
        network = Integer.toString(NetworkLocationManager.getNetworkType(context));
    }

    private void readOsVersion() {
        // SDK_INT is the platform API level, sent as a plain integer string.
        osVersion = Integer.toString(android.os.Build.VERSION.SDK_INT);
    }

    private void readDeviceId() {
        NetworkLocationManager nlm = NetworkLocationManager.getInstance();
        deviceId = nlm.getDeviceId2();
    }
}
