/*
 * Calls NetworkCapabilities getters by reflection to read their int arrays. A null object or a
 * failed call gives a failed Result, and each failed call is logged with the method name and the
 * API level.
 */
package com.dranenor.androidcompat;

import android.net.NetworkCapabilities;
import android.os.Build;

import com.dranenor.framework.Result;
import com.dranenor.speedtestcommon.logger.DevMetrics;

public class NetworkCapabilitiesCompat {
    public static Result<int[]> getTransportTypes(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities == null) {
            return Result.failure();
        }
        return callCapabilitiesMethod(networkCapabilities, int[].class, "getTransportTypes");
    }

    public static Result<int[]> getCapabilities(NetworkCapabilities networkCapabilities) {
        if (networkCapabilities == null) {
            return Result.failure();
        }
        return callCapabilitiesMethod(networkCapabilities, int[].class, "getCapabilities");
    }

    /**
     * The method is looked up by the exact runtime classes of args, so each argument's class must
     * match its parameter type.
     */
    protected static <T> Result<T> callCapabilitiesMethod(
            NetworkCapabilities capabilities,
            Class<T> returnType,
            String name,
            Object... args) {
        Result<T> result = ReflectionHelper.invokeMethod(capabilities, returnType, name, args);
        if (!result.isOk()) {
            DevMetrics.logError(
                new Exception("NetworkCapabilities." + name + " on API " + Build.VERSION.SDK_INT));
        }
        return result;
    }
}
