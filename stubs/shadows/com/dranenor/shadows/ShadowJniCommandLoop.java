// Shadow of the native command loop (v3suite JniCommandLoop), for Robolectric: the app's native
// library can't be had, so the loop does no native work; run() blocks until the loop is shut down.
package com.dranenor.shadows;

import com.dranenor.speedtest.v3suite.JniCommandLoop;

import java.util.concurrent.CountDownLatch;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = JniCommandLoop.class, isInAndroidSdk = false)
public class ShadowJniCommandLoop {
    private final CountDownLatch shutdown = new CountDownLatch(1);

    @Implementation
    protected void initializeNative() {
    }

    @Implementation
    protected void runNative() throws InterruptedException {
        shutdown.await();
    }

    @Implementation
    protected void shutdownNative() {
        shutdown.countDown();
    }
}
