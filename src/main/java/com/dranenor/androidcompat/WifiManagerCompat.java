package com.dranenor.androidcompat;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.util.Log;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Result;

/**
 * Each capability check returns failure below its gated API level, so success(false) means the
 * platform itself answered no.
 */
public class WifiManagerCompat {
    /**
     * Allows access to the WifiManager for any API level
     *
     * @param context The current context
     * @return The WifiManager if present or failure if not
     */
    public static Result<WifiManager> getWifiManager(Context context) {
        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        // A null service is logged at info level and reported as failure.
        if (wifiManager == null) {
            Log.i("WifiManagerCompat", "No wifi manager");
            return Result.failure();
        }
        // A success here always holds a non-null manager.
        return Result.success(wifiManager);
    }

    /**
     * Determines if the 5 GHz band is supported by the device
     *
     * @param wifiManager - The passed in WifiManager
     * @return Result{Boolean} if the band is supported
     */
    public static Result<Boolean> is5GHzBandSupported(WifiManager wifiManager) {
        // Each read helper is annotated for its API level and reached only after the version
        // check.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Result.failure();
        }

        return read5GHzBandSupported(wifiManager);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Result<Boolean> read5GHzBandSupported(WifiManager wifiManager) {
        // Not cached: every call asks the manager again.
        return Result.success(wifiManager.is5GHzBandSupported());
    }

    /**
     * Determines if the device has support for round trip time measurement to an access point.
     *
     * @param wifiManager - The passed in WifiManager
     * @return Result{Boolean} if the round trip time measurement is supported
     */
    public static Result<Boolean> isDeviceToApRttSupported(WifiManager wifiManager) {
        // Gated at LOLLIPOP like the other capability checks.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Result.failure();
        }

        return readDeviceToApRttSupported(wifiManager);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Result<Boolean> readDeviceToApRttSupported(WifiManager wifiManager) {
        return Result.success(wifiManager.isDeviceToApRttSupported());
    }

    /**
     * Determines if the device has support for enhanced power reporting.
     *
     * Enhanced power reporting is an optional capability for STAs (i.e. devices, in non-AP mode)
     * which lets an app determine a power consumption estimate for the Wi-Fi subsystem based on the
     * amount of time spent in sending, receiving and idle for the Wi-Fi radio.
     *
     * @param wifiManager - The passed in WifiManager
     * @return Result{Boolean} if the enhanced power reporting mode is supported
     */
    public static Result<Boolean> isEnhancedPowerReportingSupported(WifiManager wifiManager) {
        // Needs LOLLIPOP; older levels return failure, not false.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Result.failure();
        }

        return readEnhancedPowerReportingSupported(wifiManager);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Result<Boolean> readEnhancedPowerReportingSupported(WifiManager wifiManager) {
        return Result.success(wifiManager.isEnhancedPowerReportingSupported());
    }

    /**
     * Determines if the device supports Wi-Fi peer-to-peer (Wi-Fi Direct).
     *
     * @param wifiManager - The passed in WifiManager
     * @return Result{Boolean} if P2P is supported
     */
    public static Result<Boolean> isP2pSupported(WifiManager wifiManager) {
        // Needs LOLLIPOP; older levels return failure, not false.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Result.failure();
        }

        return readP2pSupported(wifiManager);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Result<Boolean> readP2pSupported(WifiManager wifiManager) {
        return Result.success(wifiManager.isP2pSupported());
    }

    /**
     * Determines if the device supports preferred network offload.
     *
     * This capability indicates if device firmware is capable of roaming to a network by scanning
     * for and then connecting to a network in the chosen network list.
     *
     * @param wifiManager - The passed in WifiManager
     * @return Result{Boolean} if preferred network offload is supported
     */
    public static Result<Boolean> isPreferredNetworkOffloadSupported(WifiManager wifiManager) {
        // Needs LOLLIPOP; older levels return failure, not false.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Result.failure();
        }

        return readPreferredNetworkOffloadSupported(wifiManager);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Result<Boolean> readPreferredNetworkOffloadSupported(WifiManager wifiManager) {
        return Result.success(wifiManager.isPreferredNetworkOffloadSupported());
    }


    /**
     * Determines if the device allows scanning to occur when wifi is off
     *
     * @param wifiManager - The current wifi manager
     * @return Returns Result{Boolean} if the device supports always scanning
     */
    public static Result<Boolean> isScanAlwaysAvailable(WifiManager wifiManager) {
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Result.failure();
        }

        return readScanAlwaysAvailable(wifiManager);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Result<Boolean> readScanAlwaysAvailable(WifiManager wifiManager) {
        return Result.success(wifiManager.isScanAlwaysAvailable());
    }

    /**
     * Determines if the device supports tunneled direct link setup with other devices when
     * connected to an access point.
     *
     * @param wifiManager - The passed in WifiManager
     * @return Result{Boolean} if tunneled direct link setup is supported
     */
    public static Result<Boolean> isTdlsSupported(WifiManager wifiManager) {
        // Needs LOLLIPOP; older levels return failure, not false.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Result.failure();
        }

        return readTdlsSupported(wifiManager);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Result<Boolean> readTdlsSupported(WifiManager wifiManager) {
        return Result.success(wifiManager.isTdlsSupported());
    }
}
