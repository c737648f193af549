/*
 * Animates an integer needle value linearly toward a target over 350 ms; setTarget jumps at once
 * and cancels animation, while start begins a timed move that valueAt resolves from the caller's
 * clock.
 */
package com.dranenor.speedtest.softfacade.gauge;

public class NeedleAnimator2 {
    private static long NO_START_TIME = -1;

    private float currentValue;
    private long startTime;
    private int startValue;
    private int targetValue;

    public void setTarget(int v) {
        startTime = NO_START_TIME;
        currentValue = v;
        targetValue = v;
    }

    public void start(long startTime, int startValue, int targetValue) {
        this.startTime = startTime;
        this.startValue = startValue;
        this.targetValue = targetValue;
    }

    public int valueAt(long currentTime) {
        if (startTime == NO_START_TIME) {
            return targetValue;
        }

        // Example: after start(1000, 0, 100), valueAt(1175) gives 50; times before 1000 or from
        // 1350 on snap to 100.
        if (currentTime < startTime || currentTime >= startTime + 350) {
            currentValue = targetValue;
        } else {
            float progress = 1f * (currentTime - startTime) / 350;
            currentValue = startValue + progress * (targetValue - startValue);
        }
        return (int) currentValue;
    }

    public boolean isSettled() {
        return currentValue == targetValue;
    }
}
