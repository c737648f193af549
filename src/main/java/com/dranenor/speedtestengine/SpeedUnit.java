/*
 * Converts byte counts to a display unit and back, and maps each unit to and from the integer
 * index kept in settings.
 */
package com.dranenor.speedtestengine;

import com.dranenor.framework.Internal;

public enum SpeedUnit {

    kbps(125.0),
    Mbps(125000.0),
    kBps(1000.0);

    /**
     * Bytes per unit. Example: bytesToUnits(250000) with Mbps gives 250000 / 125000 = 2.0, and
     * unitsToBytes(2.0) rounds back to 250000.
     */
    private final double bytesPerUnit;

    SpeedUnit(double value) {
        this.bytesPerUnit = value;
    }

    public static SpeedUnit fromIndex(int index) {
        switch (index) {
            case 0: return kbps;
            case 1: return Mbps;
            case 2: return kBps;
            // Any unknown index, including negatives, gives kbps.
            default: return kbps;
        }
    }

    public int toIndex() {
        switch (this) {
            case kbps: return 0;
            case Mbps: return 1;
            case kBps: return 2;
            default: return 0;
        }
    }

    public double bytesToUnits(long bytes) {
        return bytes / bytesPerUnit;
    }

    @Internal
    public long unitsToBytes(double units) {
        return Math.round(units * bytesPerUnit);
    }
}
