package com.dranenor.speedtestengine.reporting;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * The types a stored report can have (see ReportRecord2.validateType).
 */
public class ReportTypes {

    /**
     * A new mutable set of every type, so a caller may remove from it.
     */
    public static Set<Integer> all() {
        // Type values are 0 through 3; extending the range means changing this list.
        return new HashSet<>(Arrays.asList(0, 1, 2, 3));
    }

    /**
     * Null or empty means no type filter.
     */
    public static boolean isEmpty(Collection<Integer> types) {
        return types == null || types.isEmpty();
    }
}
