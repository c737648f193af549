/*
 * Wraps PowerManager state queries behind SDK-level checks. Each public method picks a private
 * reader annotated for the API it calls, so newer methods run only on devices that have them. The
 * idle and power-save queries give a failed Result on older devices. The interactive check falls
 * back to the older screen-on call instead of failing.
 */
package com.dranenor.androidcompat;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.PowerManager;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Result;

public class PowerManagerCompat {
    public static Result<Boolean> isDeviceIdle(PowerManager powerManager) {
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.M) {
            return Result.failure();
        }
        return readDeviceIdle(powerManager);
    }

    @TargetApi(Build.VERSION_CODES.M)
    private static Result<Boolean> readDeviceIdle(PowerManager powerManager) {
        return Result.success(powerManager.isDeviceIdleMode());
    }

    public static Result<Boolean> isInteractiveOrScreenOn(PowerManager powerManager) {
        // Below KITKAT_WATCH isInteractive is absent, so isScreenOn is used instead; both branches
        // return success, so this method never fails.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.KITKAT_WATCH) {
            return readScreenOn(powerManager);
        }
        return readInteractive(powerManager);
    }

    @TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
    private static Result<Boolean> readInteractive(PowerManager powerManager) {
        return Result.success(powerManager.isInteractive());
    }

    private static Result<Boolean> readScreenOn(PowerManager powerManager) {
        //noinspection deprecation
        return Result.success(powerManager.isScreenOn());
    }

    public static Result<Boolean> isPowerSave(PowerManager powerManager) {
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
            return Result.failure();
        }
        return readPowerSave(powerManager);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static Result<Boolean> readPowerSave(PowerManager powerManager) {
        return Result.success(powerManager.isPowerSaveMode());
    }
}
