package com.dranenor.androidcompat;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.telephony.CellInfo;
import android.telephony.TelephonyManager;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.Result;

import java.util.List;

public class TelephonyManagerCompat {
    /**
     * Return's the default telephony manager from the context.
     */
    public static TelephonyManager getTelephonyManager(Context context) {
        // Returned as cast, without a Result, so callers must handle a null service themselves.
        return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    /**
     * Return's information on the device current's cell information as a list of CellInfo objects.
     * @param telephonyManager - the current telephony manager.
     *
     * @return Returns a list of CellInfo objects or failure if the device's API Level is too low.
     */
    public static Result<List<CellInfo>> getAllCellInfo(TelephonyManager telephonyManager) {
        // getAllCellInfo needs JELLY_BEAN_MR1; older levels return failure.
        if (AndroidVersion.getSdkVersion() < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return Result.failure();
        }
        return readAllCellInfo(telephonyManager);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private static Result<List<CellInfo>> readAllCellInfo(
            TelephonyManager telephonyManager) {
        // The list is wrapped as returned, with no null check, so a success may hold null.
        return Result.success(telephonyManager.getAllCellInfo());
    }
}
