/*
 * Clamps into [min, max]: clamp(12, 0, 10) gives 10. If min exceeds max, min is returned.
 */
package com.dranenor.utils;

public class MathUtils {

    public static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
