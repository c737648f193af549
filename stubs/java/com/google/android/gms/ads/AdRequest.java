// Stand-in for the Google Mobile Ads SDK: the error code the app tells apart.
package com.google.android.gms.ads;

public final class AdRequest {

    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }
}
