// Stand-in for the PubNative library 1.x (shrunk names kept: the library isn't served and its real
// names aren't known): the ad request. There is no PubNative server here: building the request URI
// fails, which the caller reports as a failed metadata fetch.
package net.pubnative.library.model.request;

import android.content.Context;
import android.net.Uri;

public class a {

    public a(String appToken, net.pubnative.library.model.a format) {
    }

    /** Ad count. */
    public void a(int count) {
    }

    /** Fills in the device parameters. */
    public void a(Context context) {
    }

    /** Icon size. */
    public void a(int width, int height) {
    }

    /** Banner size. */
    public void b(int width, int height) {
    }

    /** A request parameter: none is set here. */
    public String a(String name) {
        return null;
    }

    /** The request URI. */
    public Uri a() {
        throw new IllegalStateException("No PubNative server in this build");
    }
}
