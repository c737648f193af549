// Shadow of the native TCP test suite (v3suite Suite), for Robolectric: the TCP protocol lives in
// the app's native library, which can't be had, so every stage reports an error and the Java code
// falls back to its HTTP path.
package com.dranenor.shadows;

import com.dranenor.speedtest.suite.SuiteError;
import com.dranenor.speedtest.v3suite.ProgressListener;
import com.dranenor.speedtest.v3suite.Suite;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Suite.class, isInAndroidSdk = false)
public class ShadowSuite {
    private ProgressListener listener;

    @Implementation
    protected void setProgressListenerNative(ProgressListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void startNextStageNative() {
        if (listener != null) {
            listener.error(new SuiteError(1, "TCP suite not available"));
        }
    }
}
