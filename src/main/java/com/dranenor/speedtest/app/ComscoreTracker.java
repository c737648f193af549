/*
 * Passes the application and three fixed strings to static calls on com.comscore.analytics.k when
 * constructed, and maps start and stop to two further no-argument calls there.
 */
package com.dranenor.speedtest.app;

import android.app.Application;

public class ComscoreTracker {

    public ComscoreTracker(Application application) {
        com.comscore.analytics.k.a(application);
        com.comscore.analytics.k.a("YOUR_COMSCORE_CUSTOMER_ID");
        com.comscore.analytics.k.c("YOUR_COMSCORE_PUBLISHER_SECRET");
        com.comscore.analytics.k.b("Speedtest for Android");
    }

    public void start() {
        com.comscore.analytics.k.a();
    }

    public void stop() {
        com.comscore.analytics.k.b();
    }
}
