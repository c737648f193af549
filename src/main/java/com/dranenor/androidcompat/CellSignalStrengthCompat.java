package com.dranenor.androidcompat;

import android.telephony.CellSignalStrengthLte;

import com.dranenor.framework.Result;

/**
 * Every getter reads a private field by name, so each returns failure where that field is absent
 * or not an Integer.
 */
public class CellSignalStrengthCompat {

    /**
     * Reads the signal strength field of any cell signal strength object.
     *
     * @param <T> - The CellSignalStrength* class
     * @param signalStrength - An object of the class specified by T
     * @return A Result with the Integer value, or a failure if it can't be read
     */
    public static <T> Result<Integer> getSignalStrength(T signalStrength) {
        // The field must be declared on the exact runtime class of signalStrength, not on a
        // superclass.
        return ReflectionHelper.getField(signalStrength, Integer.class, "mSignalStrength");
    }

    public static Result<Integer> getRsrp(CellSignalStrengthLte cellSignalStrengthLte) {
        return ReflectionHelper.getField(cellSignalStrengthLte, Integer.class, "mRsrp");
    }

    public static Result<Integer> getRsrq(CellSignalStrengthLte cellSignalStrengthLte) {
        return ReflectionHelper.getField(cellSignalStrengthLte, Integer.class, "mRsrq");
    }

    public static Result<Integer> getRssnr(CellSignalStrengthLte cellSignalStrengthLte) {
        return ReflectionHelper.getField(cellSignalStrengthLte, Integer.class, "mRssnr");
    }

    public static Result<Integer> getCqi(CellSignalStrengthLte cellSignalStrengthLte) {
        return ReflectionHelper.getField(cellSignalStrengthLte, Integer.class, "mCqi");
    }

    /**
     * Generic like getSignalStrength: any object is accepted, with the same exact-class rule.
     */
    public static <T> Result<Integer> getBitErrorRate(T signalStrength) {
        return ReflectionHelper.getField(signalStrength, Integer.class, "mBitErrorRate");
    }
}
