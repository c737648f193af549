package com.dranenor.androidcompat;

import android.annotation.TargetApi;
import android.location.Location;
import android.os.Build;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Result;

public class LocationCompat {
    /**
     *  Returns a Result{Long} containing the TimeCode, in nanoseconds, of the Location relative to elapsedRealTime.
     *
     */
    public static Result<Long> getElapsedRealtimeNanos(Location location) {
        // Failure instead of a default lets callers tell an unsupported API level from a real
        // time.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Result.failure();
        }
        return readElapsedRealtimeNanos(location);
    }

    /**
     * Kept in its own annotated method so the newer call is reached only after the level check.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Result<Long> readElapsedRealtimeNanos(Location location) {
        return Result.success(location.getElapsedRealtimeNanos());
    }

    /**
     *  Returns a Result{Boolean} containing whether the provider of the location is a mock provider.
     *
     */
    public static Result<Boolean> isMockLocation(Location location) {
        // The mock-provider flag needs JELLY_BEAN_MR2; older levels report failure rather than
        // false.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return Result.failure();
        }
        return readIsMockProvider(location);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    private static Result<Boolean> readIsMockProvider(Location location) {
        return Result.success(location.isFromMockProvider());
    }
}
