// Shadow of the native string transform (v3suite SuiteStringUtil), for Robolectric: the app's
// native library can't be had; transmogrify returns its input.
package com.dranenor.shadows;

import com.dranenor.speedtest.v3suite.SuiteStringUtil;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = SuiteStringUtil.class, isInAndroidSdk = false)
public class ShadowSuiteStringUtil {
    @Implementation
    protected static String transmogrifyNative(String string) {
        return string;
    }
}
