package com.dranenor.androidcompat;

import android.annotation.TargetApi;
import android.net.wifi.ScanResult;
import android.os.Build;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Result;

/**
 * Each getter fails below the API level that added its field, so callers can tell absence from a
 * real value.
 */
public class ScanResultCompat {

    /**
     * Return's the timestamp field that was added in API level 17.
     * @param scanResult ScanResult object to extract the timestamp from.
     * @return Returns a at least 64 bit timestamp indicating the time elapsed since boot when the
     * scan result was observed in microseconds or failure if the device's API level is too low.
     */
    public static Result<Long> getTimestamp(ScanResult scanResult) {
        // timestamp counts microseconds since boot, e.g. 5000000 means five seconds after boot.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Result.failure();
        }
        return readTimestamp(scanResult);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Result<Long> readTimestamp(ScanResult scanResult) {
        return Result.success(scanResult.timestamp);
    }

    /**
     * Return's the centerFreq0 field that was added in API level 23.
     * @param scanResult ScanResult object to extract the centerFreq0
     * @return Returns centerFreq0 or failure if the device's API level is too low.
     */
    public static Result<Integer> getCenterFreq0(ScanResult scanResult) {
        // centerFreq0, centerFreq1, channelWidth and both name fields all need API M.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.M) {
            return Result.failure();
        }
        return readCenterFreq0(scanResult);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Result<Integer> readCenterFreq0(ScanResult scanResult) {
        return Result.success(scanResult.centerFreq0);
    }

    /**
     * Return's the centerFreq1 field that was added in API level 23.
     * @param scanResult ScanResult object to extract the centerFreq1
     * @return Returns centerFreq1 or failure if the device's API level is too low.
     */
    public static Result<Integer> getCenterFreq1(ScanResult scanResult) {
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.M) {
            return Result.failure();
        }
        return readCenterFreq1(scanResult);
    }

    /**
     * 23 is the numeric level of M, matching the guard in getCenterFreq1.
     */
    @TargetApi(23)
    private static Result<Integer> readCenterFreq1(ScanResult scanResult) {
        return Result.success(scanResult.centerFreq1);
    }

    /**
     * Return's the channelWidth field that was added in API level 23.
     * @param scanResult ScanResult object to extract the channelWidth
     * @return Returns channelWidth or failure if the device's API level is too low.
     */
    public static Result<Integer> getChannelWidth(ScanResult scanResult) {
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.M) {
            return Result.failure();
        }
        return readChannelWidth(scanResult);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Result<Integer> readChannelWidth(ScanResult scanResult) {
        return Result.success(scanResult.channelWidth);
    }

    /**
     * Return's the operatorFriendlyName field that was added in API level 23.
     * @param scanResult ScanResult object to extract the operatorFriendlyName
     * @return Returns operatorFriendlyName or failure if the device's API level is too low.
     */
    public static Result<CharSequence> getOperatorFriendlyName(ScanResult scanResult) {
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.M) {
            return Result.failure();
        }
        return readOperatorFriendlyName(scanResult);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Result<CharSequence> readOperatorFriendlyName(ScanResult scanResult) {
        // The CharSequence is wrapped as read, with no null check.
        return Result.success(scanResult.operatorFriendlyName);
    }

    /**
     * Return's the venueName field that was added in API level 23.
     * @param scanResult ScanResult object to extract the venueName
     * @return Returns venueName or failure if the device's API level is too low.
     */
    public static Result<CharSequence> getVenueName(ScanResult scanResult) {
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.M) {
            return Result.failure();
        }
        return readVenueName(scanResult);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Result<CharSequence> readVenueName(ScanResult scanResult) {
        // Wrapped as read, with no null check.
        return Result.success(scanResult.venueName);
    }
}
