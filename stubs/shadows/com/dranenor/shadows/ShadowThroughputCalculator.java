// Shadow of the native throughput calculator (suite ThroughputCalculator), for Robolectric: the
// reading is the bytes recorded over the time since the calculator was made; progress is the
// larger of the byte and time fractions of the targets it was made with.
package com.dranenor.shadows;

import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.ThroughputCalculator;

import java.util.concurrent.atomic.AtomicReference;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = ThroughputCalculator.class, isInAndroidSdk = false)
public class ShadowThroughputCalculator {
    private final long startNanos = System.nanoTime();
    private long targetBytes;
    private int targetSeconds;
    private long bytes;
    private long endNanos = -1;

    @Implementation
    protected void ctorNative(long totalTargetBytes, int totalTargetDurationSecs, int numberOfSamples, boolean useSuperSpeed) {
        targetBytes = totalTargetBytes;
        targetSeconds = totalTargetDurationSecs;
    }

    @Implementation
    protected synchronized void recordProgress(long increment, AtomicReference<String> message) {
        bytes += increment;
    }

    @Implementation
    protected synchronized void finalizeResult() {
        endNanos = System.nanoTime();
    }

    @Implementation
    protected synchronized Reading getReading() {
        long millis = Math.max(1, ((endNanos < 0 ? System.nanoTime() : endNanos) - startNanos) / 1000000);
        return Reading.createTransferNoAvg(getProgress(), bytes * 1000 / millis, bytes, millis);
    }

    @Implementation
    protected synchronized float getProgress() {
        float time = (System.nanoTime() - startNanos) / 1e9f / targetSeconds;
        return Math.max((float) bytes / targetBytes, time);
    }
}
