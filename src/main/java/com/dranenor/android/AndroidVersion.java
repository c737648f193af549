/*
 * Exposes the device SDK level, read once when the class loads, through a static getter.
 */
package com.dranenor.android;

import android.os.Build;

/**
 * A wrapper for reading <code>android.os.Build.VERSION.SDK_INT</code>.
 */
public class AndroidVersion {
    private static volatile int sdkVersion = Build.VERSION.SDK_INT;

    static public int getSdkVersion() {
        return sdkVersion;
    }
}
