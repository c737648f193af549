/*
 * A single shared wrapper around SystemClock.elapsedRealtime, the milliseconds since boot
 * including deep sleep, reached through getInstance.
 */
package com.dranenor.speedtest.utils;

import android.os.SystemClock;

/**
 * A proxy for SystemClock.elapsedRealtime().
 */
public class RealtimeClock {
    private static final RealtimeClock instance = new RealtimeClock();

    public static RealtimeClock getInstance() {
        return RealtimeClock.instance;
    }

    public long getElapsedRealtime() {
        return SystemClock.elapsedRealtime();
    }
}
