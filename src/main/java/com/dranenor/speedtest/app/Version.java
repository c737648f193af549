/*
 * Represents a dotted version string and orders versions by their leading numeric parts. The
 * string is split on dots and parsed lazily once, stopping at the first part that is not an
 * integer. Comparison walks the shared prefix, then ranks the longer list higher. Equality and
 * hashing use the raw string, so two versions can compare as 0 yet not be equal.
 */
package com.dranenor.speedtest.app;

import java.util.ArrayList;

public class Version implements Comparable {
    private final String versionString;
    /**
     * Filled on the first getParts call and null until then.
     */
    private ArrayList<Integer> parsedParts;
    
    public Version(String version) {
        
        versionString = version;
    }
    
    public String getVersion() {
        
        return versionString;
    }
    
    protected ArrayList<Integer> getParts() {
        
        if (parsedParts != null) {
            return parsedParts;
        }
        
        parsedParts = new ArrayList<>(5);
        String[] parts = versionString.split("\\.");
        for (String val : parts) {
            int value;
            try {
                value = Integer.parseInt(val);
            } catch (NumberFormatException e) {
                // Parsing stops at the first non-integer part: "2.1b.3" gives [2], and "beta"
                // gives an empty list.
                break;
            }
            parsedParts.add(value);
        }
        
        return parsedParts;
    }

    public int compareVersion(Version version) {
        
        ArrayList<Integer> mine = getParts();
        ArrayList<Integer> theirs = version.getParts();
        int minSize = Math.min(mine.size(), theirs.size());
        for (int i = 0; i < minSize; i++) {
            int result = mine.get(i).compareTo(theirs.get(i));
            if (result != 0) {
                return result;
            }
        }
        
        // When the shared prefix is equal, length decides: "1.2" against "1.2.0" gives -1.
        int result = 0;
        if (mine.size() < theirs.size()) {
            result = -1;
        } else if (theirs.size() < mine.size()) {
            result = 1;
        }
        
        return result;
    }

    @Override
    public int compareTo(Object o) {
        // Raw Comparable, so a non-Version argument throws ClassCastException.
        return compareVersion((Version) o);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Version version = (Version) o;

        return !(versionString != null ? !versionString.equals(version.versionString) : version.versionString != null);

    }

    @Override
    public int hashCode() {
        return versionString != null ? versionString.hashCode() : 0;
    }
}
