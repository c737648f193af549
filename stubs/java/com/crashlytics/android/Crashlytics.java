// Stand-in for the Crashlytics kit of Fabric: there is no crash-report service here, so logged
// exceptions go nowhere (the app logs them to Logcat itself).
package com.crashlytics.android;

import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public static void logException(Throwable throwable) {
    }
}
