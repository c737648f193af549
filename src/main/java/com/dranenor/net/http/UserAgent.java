/*
 * Builds and holds the HTTP User-Agent string for the app. The create methods take the app version
 * from VersionProvider, the device's build fields and the package name, and format them once into
 * one immutable string.
 */
package com.dranenor.net.http;

import android.content.Context;
import android.os.Build;

import com.dranenor.speedtest.app.VersionProvider;

import java.util.Locale;

public class UserAgent {

    public static UserAgent create(Context context) {
        return create(context, new VersionProvider(context));
    }

    public static UserAgent create(Context context, VersionProvider versionProvider) {
        // Locale.US keeps the formatting the same on every device locale; the placeholders are
        // filled in this order: release, brand, device, manufacturer, model, product, then the
        // package name in the last brackets.
        String userAgent = String.format(Locale.US, "Speedtest/%s (Android %s; %s; %s; %s; %s; %s) (%s)",
                versionProvider.getAppVersion().getVersion(),
                Build.VERSION.RELEASE,
                Build.BRAND,
                Build.DEVICE,
                Build.MANUFACTURER,
                Build.MODEL,
                Build.PRODUCT,
                context.getPackageName()
        );
        return new UserAgent(userAgent);
    }

    private final String userAgent;

    public UserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
