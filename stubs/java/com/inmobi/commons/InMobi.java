// Stand-in for the InMobi SDK 4.5: initialisation, which has nothing to set up here.
package com.inmobi.commons;

import android.content.Context;

public final class InMobi {

    private InMobi() {
    }

    public static void initialize(Context context, String appId) {
    }
}
