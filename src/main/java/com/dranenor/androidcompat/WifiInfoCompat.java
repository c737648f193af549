package com.dranenor.androidcompat;

import android.annotation.TargetApi;
import android.net.wifi.WifiInfo;
import android.os.Build;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Result;

public class WifiInfoCompat {
    /**
     * Frequency of the access point if connected and the frequency was added in API level 21.
     *
     * @param wifiInfo The currently connected WifiInfo
     *
     * @return The frequency in megahertz or failure
     */
    public static Result<Integer> getFrequency(WifiInfo wifiInfo) {
        // Frequency needs LOLLIPOP; older levels fail rather than return a placeholder. Values are
        // in megahertz, e.g. 2412 or 5180.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Result.failure();
        } else {
            return readFrequency(wifiInfo);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Result<Integer> readFrequency(WifiInfo wifiInfo) {
        return Result.success(wifiInfo.getFrequency());
    }
}
