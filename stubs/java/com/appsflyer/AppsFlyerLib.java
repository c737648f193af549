// Stand-in for the AppsFlyer SDK (com.appsflyer.AppsFlyerLib), which can't be had: plain, it
// sends nothing. Only the members the app's tracker calls.
package com.appsflyer;

import android.content.Context;

import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib INSTANCE = new AppsFlyerLib();

    public static AppsFlyerLib getInstance() {
        return INSTANCE;
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
    }

    public void stopTracking(boolean isTrackingStopped, Context context) {
    }
}
