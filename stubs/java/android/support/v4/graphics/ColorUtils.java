// Stand-in for support-v4's ColorUtils (not in the served support-v4 19.1.0).
package android.support.v4.graphics;

public final class ColorUtils {

    private ColorUtils() {
    }

    /**
     * Alpha outside 0 to 255 is not rejected here, unlike support ColorUtils, which throws.
     */
    public static int setAlphaComponent(int color, int alpha) {
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
