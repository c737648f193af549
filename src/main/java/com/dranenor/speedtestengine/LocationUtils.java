package com.dranenor.speedtestengine;

import android.location.Location;

public class LocationUtils
{
    /**
     * Either argument may be null; the other one is returned. A location that has an accuracy
     * beats one without, and otherwise the smaller accuracy wins. On a tie, or when neither has an
     * accuracy, a is returned.
     */
    static public Location pickBetter(Location a, Location b)
    {
        if (a == null) {
            return b;
        }
        if (b == null) {
            return a;
        }
        if (! a.hasAccuracy()) {
            if (b.hasAccuracy()) {
                return b;
            }
        }
        else {
            if (b.hasAccuracy() && b.getAccuracy() < a.getAccuracy()) {
                return b;
            }
        }
        // Prefer 'a' if they are the same or if 'a' has accuracy and 'b' does not
        return a;
    }
}
