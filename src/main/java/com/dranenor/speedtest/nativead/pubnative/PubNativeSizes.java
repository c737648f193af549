/*
 * Maps a preferred dimension to one of the fixed sizes listed for icons (small) and images
 * (large).
 */
package com.dranenor.speedtest.nativead.pubnative;

import android.graphics.Point;

public class PubNativeSizes {

    static final Point[] smallSizes = {
        new Point(80, 80),
    };

    static final Point[] largeSizes = {
        new Point(1200, 627),
    };

    public static Point getSmallSize(int preferredWidth) {
        return pickSize(preferredWidth, smallSizes);
    }

    public static Point getLargeSize(int preferredHeight) {
        return pickSize(preferredHeight, largeSizes);
    }

    // First size whose width reaches the requested size, else the last one listed
    private static Point pickSize(int preferredSize, Point[] shapes) {
        // Each list has one entry, so that entry is always returned. For 100, (80,80) fails
        // 80>=100 and is returned as the last entry; for 50 it matches directly.
        for (Point shape : shapes) {
            if (shape.x >= preferredSize) {
                return shape;
            }
        }
        return shapes[shapes.length - 1];
    }

}
