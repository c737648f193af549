/*
 * Moves a float toward a target at a capped rate per elapsed millisecond. Each update() measures
 * the time since its previous call and steps by at most k times that, never past the target.
 */
package com.dranenor.speedtest.softfacade.gauge;

import android.os.SystemClock;

public class DampedValue {
    private float value;
    private float target;
    private long lastTimeMs;
    private float k = 0.8f;

    public float update(long timeMs) {
        float dt = timeMs - lastTimeMs;
        float error = target-value;
        lastTimeMs = timeMs;
        value += computeStep(dt, error);
        return this.value;
    }

    /**
     * Mode 1 allows 0.8 units per ms and mode 2 allows 0.2; any other mode leaves k unchanged.
     */
    public void setSmoothingMode(int mode) {
        switch(mode) {
            case 1:
                k = 0.8f;
                break;
            case 2:
                k = 0.2f;
                break;
        }
    }

    public void reset(float initial) {
        lastTimeMs = SystemClock.elapsedRealtime();
        value = initial;
        target = initial;
    }

    public void setTarget(Float target) {
        // Only take a new target when it differs from the current target
        if (this.target != target) {
            this.target = target;
        }
    }

    public boolean isSettled() {
        return Math.abs(target - value) <= 0.0001f;
    }

    /**
     * With k 0.8, value 10, target 100 and dt 50 give a step of min(40, 90) = 40. With dt 200 the
     * step is capped at 90 and lands exactly on the target.
     */
    private float computeStep(float dt, float error) {
        float direction = Math.signum(error);
        error = Math.abs(error);
        return direction * Math.min(k * dt, error);
    }
}
