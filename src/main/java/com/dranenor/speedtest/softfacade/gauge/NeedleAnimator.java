/*
 * Animates a value clamped to 0..1 linearly toward a target. A transition lasts the distance times
 * 250 ms (quick) or 500 ms (slow). getValue() advances and returns the value for a given time,
 * jumpTo() sets it at once, and the animator starts settled at 1.
 */
package com.dranenor.speedtest.softfacade.gauge;

public class NeedleAnimator {
    private static float SCALE = 100f;
    private static long NO_TIME = -1;

    private long durationMs;

    private long startTime;
    private float current;
    private float target;
    private float stepPerMs;

    public NeedleAnimator() {
        jumpTo(1f);
    }

    public void animateQuick(float target, long now) {
        startTime = now;
        startTransition(target, 250);
    }

    public void animateSlow(float target, long now) {
        startTime = now;
        startTransition(target, 500);
    }

    private float clamp(float v) {
        return Math.max(0f, Math.min(1f, v));
    }

    private void startTransition(float target, long durationMs) {
        float to = clamp(target);
        this.target = to;

        final int direction;
        final float distance;

        // An equal target ends the transition at once: isSettled() becomes true and the step is
        // zero.
        if (current == to) {
            distance = 0;
            direction = 0;
            startTime = NO_TIME;
        } else if (current <= to) {
            direction = 1;
            distance = to - current;
        } else {
            direction = -1;
            distance = current - to;
        }

        float step = direction * SCALE / durationMs;
        // SCALE cancels out. durationMs becomes distance × duration, so 0.5 to 1 on the quick path
        // gives 125 ms, and stepPerMs becomes direction / duration, 0.004 per ms on the quick
        // path.
        this.durationMs = (long)(distance * SCALE * (durationMs / SCALE));
        this.stepPerMs = step / SCALE;
    }

    public float getValue(long now) {
        if (startTime != NO_TIME) {
            // Any time outside [startTime, startTime + durationMs), including with a zero
            // duration, snaps to the target and marks the animator settled.
            if (now >= startTime && now < (startTime + durationMs)) {
                current += (now - startTime) * stepPerMs;
                // The step is clamped toward the target so the value never passes it.
                if (stepPerMs < 0) {
                    current = Math.max(current, target);
                } else {
                    current = Math.min(current, target);
                }
            } else {
                startTime = NO_TIME;
                current = target;
            }
        }

        return current;
    }

    public void jumpTo(float target) {
        float to = clamp(target);
        startTime = NO_TIME;
        durationMs = 0;
        stepPerMs = 0;
        this.target = to;
        this.current = to;
    }

    public boolean isSettled() {
        return startTime == NO_TIME;
    }
}
