/*
 * Holds the set of report type ids an upload pass may send; the setters and copy store their own
 * HashSet, so later changes to the source set do not affect the filter. Two filters are equal when
 * their type sets are equal.
 */
package com.dranenor.speedtestengine.reporting;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class ReportFilter {
    private HashSet<Integer> typeIds;

    public ReportFilter() {
        this.typeIds = new HashSet<>();
    }

    public Object copyObject() {
        return this.copy();
    }

    public static ReportFilter create() {
        return new ReportFilter();
    }

    public void setTypes(Set<Integer> typeIds) {
        this.typeIds = new HashSet<>(typeIds);
    }

    public void setTypesFromCollection(Collection<Integer> typeIds) {
        // Copies into a HashSet first, so any collection, duplicates included, becomes a set of
        // unique ids.
        setTypes(new HashSet(typeIds));
    }

    public Set<Integer> getTypes() {
        return this.typeIds;
    }

    public ReportFilter copy() {
        ReportFilter item = new ReportFilter();
        item.typeIds = new HashSet<>(this.typeIds);
        return item;
    }

    @Override
    public boolean equals(Object another) {
        if (this == another) {
            return true;
        }

        if (another == null || getClass() != another.getClass()) {
            return false;
        }

        ReportFilter report = (ReportFilter) another;

        return typeIds.equals(report.typeIds);
    }

    @Override
    public int hashCode() {
        return typeIds.hashCode();
    }
}
