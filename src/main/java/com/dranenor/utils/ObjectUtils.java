package com.dranenor.utils;

public class ObjectUtils {

    /**
     * Null-safe equality: two nulls are equal.
     */
    public static boolean safeEquals(Object a, Object b) {
        // Uses a's equals, so an asymmetric equals may answer differently with the arguments
        // swapped.
        return a == null ? b == null : a.equals(b);
    }
}
