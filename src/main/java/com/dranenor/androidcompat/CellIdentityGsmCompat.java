/*
 * Reads the hidden mBsic field of a GSM cell by reflection; an unreadable field gives a failed
 * Result.
 */
package com.dranenor.androidcompat;

import android.telephony.CellIdentityGsm;

import com.dranenor.framework.Result;

public class CellIdentityGsmCompat {
    public static Result<Integer> getBsic(CellIdentityGsm cellIdentityGsm) {
        return ReflectionHelper.getField(cellIdentityGsm, Integer.class, "mBsic");
    }
}
