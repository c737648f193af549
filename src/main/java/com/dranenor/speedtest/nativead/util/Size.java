/*
 * Immutable width and height pair with value equality, usable as a map key because hashCode
 * combines the fields as 31 * width + height; for example, 2x3 hashes to 65.
 */
package com.dranenor.speedtest.nativead.util;

public class Size {

    public final int width;
    public final int height;

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Size size = (Size) o;

        if (width != size.width) return false;
        if (height != size.height) return false;

        return true;
    }

    @Override
    public int hashCode() {
        int result = width;
        result = 31 * result + height;
        return result;
    }
}
