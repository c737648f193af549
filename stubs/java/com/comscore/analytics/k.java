// Stand-in for the comScore analytics library (shrunk names kept, as the app calls them): there
// is no comScore service here, so each call does nothing.
package com.comscore.analytics;

import android.content.Context;

public final class k {

    private k() {
    }

    /** Sets the app context. */
    public static void a(Context context) {
    }

    /** Sets the customer id. */
    public static void a(String customerId) {
    }

    /** Sets the app name. */
    public static void b(String appName) {
    }

    /** Sets the publisher secret. */
    public static void c(String publisherSecret) {
    }

    /** The app enters the foreground. */
    public static void a() {
    }

    /** The app leaves the foreground. */
    public static void b() {
    }
}
