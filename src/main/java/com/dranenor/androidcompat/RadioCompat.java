/*
 * Returns the baseband radio version, using Build.getRadioVersion on ICE_CREAM_SANDWICH and later
 * and the older Build.RADIO field before that.
 */
package com.dranenor.androidcompat;

import android.annotation.SuppressLint;
import android.os.Build;

import com.dranenor.android.AndroidVersion;

public class RadioCompat {
    @SuppressLint("NewApi")
    public static String getRadioVersion() {
        if (AndroidVersion.getSdkVersion() >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return Build.getRadioVersion();
        } else {
            return Build.RADIO;
        }
    }
}
