/*
 * Sends a non-null string to a native transmogrify routine and returns its result, rejecting null
 * first with NullPointerException.
 */
package com.dranenor.speedtest.v3suite;

public class SuiteStringUtil {
    public static String transmogrify(String stringToTransmogrify) {
        if (stringToTransmogrify == null) {
            throw new NullPointerException("Input is null");
        }
        return transmogrifyNative(stringToTransmogrify);
    }

    private static native String transmogrifyNative(String stringToTransmogrify);
}
