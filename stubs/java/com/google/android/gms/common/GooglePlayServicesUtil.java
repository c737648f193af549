// Stand-in for Google Play services: the intent that offers to install or update Play services.
package com.google.android.gms.common;

import android.content.Intent;
import android.net.Uri;

public final class GooglePlayServicesUtil {

    private GooglePlayServicesUtil() {
    }

    public static Intent zzbj(int errorCode) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms"));
    }
}
