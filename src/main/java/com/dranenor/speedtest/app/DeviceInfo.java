package com.dranenor.speedtest.app;

import com.dranenor.speedtest.utils.RealtimeClock;

/**
 * Keeps a count that is incremented when more than a predefined
 * period of time (10 Min) has elapsed since the last recorded time.
 */
public class DeviceInfo {

    public DeviceInfo(RealtimeClock clock) {
        this.clock = clock;
    }

    private final RealtimeClock clock;

    /**
     * Starts at 1, not 0.
     */
    private int count = 1;
    /**
     * With lastTime at 0, the first check increments once elapsed realtime exceeds 600,000 ms.
     */
    private long lastTime = 0;

    public int getCount() {
        return count;
    }

    /**
     * Does not move lastTime. Without recordTime, every later call past the window increments
     * again.
     */
    public void incrementIfElapsed() {
        long now = clock.getElapsedRealtime();
        // Example: lastTime 1,000,000 gives expired 1,600,000. Only a now above that increments.
        long expired = lastTime + (10 * 60 * 1000);
        if (now > expired) {
            ++count;
        }
    }

    public void recordTime() {
        lastTime = clock.getElapsedRealtime();
    }
}
