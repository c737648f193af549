// Stand-in for the chromium library loader (shrunk names kept, as the app calls them): the list of
// native libraries to load is empty, since the app's native library can't be had here, and there
// is no APK to unpack a library from. A test may set the list before the app starts, as a device
// lacking a library would have it.
package org.chromium.base.library_loader;

import android.content.Context;

public final class a {

    /** The native libraries the app loads. */
    public static String[] a = new String[0];

    private a() {
    }

    /** Loads a library unpacked from the APK: there is none here. */
    public static boolean a(Context context, String library) {
        return false;
    }

    /** Clears libraries unpacked before: there are none here. */
    public static void b(Context context) {
    }
}
