/*
 * Waits for the ActivityTracker to report a state change and gives up after a fixed number of
 * scheduler ticks. start registers as a listener and posts itself, and each run decrements the
 * countdown and reposts until it runs out, which finishes with failure. onStateChanged finishes
 * with success when online and with failure otherwise. The outcome goes to the callback once, or
 * straight away if setCallback comes after the finish.
 */
package com.dranenor.speedtestengine.reporting;

import com.dranenor.app.ActivityTracker;
import com.dranenor.framework.TaskExecutor;

/**
 * ReportStateMachine waits a limited number of ticks for a state change from the
 * ActivityTracker and reports success or failure to its callback.
 */

public class ReportStateMachine implements ActivityTracker.StateListener, Runnable {

    public static final int STATE_SUCCESS = 1;
    public static final int STATE_FAILURE = 2;
    private static final int STATE_IDLE = 0;
    /**
     * Number of posted runs before failure: start sets 10, each tick subtracts one, and the tenth
     * tick reaches 0 and fails.
     */
    private static final int MAX_TICKS = 10;

    private final TaskExecutor scheduler;

    private final ActivityTracker dispatcher;

    private ReportController callback;

    private int state = STATE_IDLE;

    private int remainingTicks = 0;

    public ReportStateMachine(TaskExecutor scheduler, ActivityTracker dispatcher) {
        this.scheduler = scheduler;
        this.dispatcher = dispatcher;
    }

    public void start() {
        dispatcher.addListener(this);
        resetCountdown();
    }

    private void resetCountdown() {
        remainingTicks = MAX_TICKS;
        schedule();
    }

    private void tick() {
        // A run still queued after finish lands here and stops the countdown.
        if (this.state != STATE_IDLE) {
            return;
        }
        remainingTicks -= 1;
        if (remainingTicks < 1) {
            finish(STATE_FAILURE);
        } else {
            schedule();
        }
    }

    private void finish(int state) {
        if (this.state != STATE_IDLE) {
            throw new IllegalStateException("state already set: " + this.state);
        }
        remainingTicks = 0;
        // Unregister before the callback is notified
        dispatcher.removeListener(this);
        this.state = state;
        // Taking and clearing the callback ensures it is notified at most once.
        ReportController callback = this.callback;
        this.callback = null;
        if (callback != null) {
            callback.onStoreStatus(state);
        }
    }

    private void schedule() {
        this.scheduler.post(this);
    }

    public void setCallback(ReportController callback) {
        if (this.state != STATE_IDLE) {
            // Already finished, report the result right away
            callback.onStoreStatus(state);
            return;
        }
        this.callback = callback;
    }

    @Override
    public void onStateChanged(boolean online) {
        if (this.state != STATE_IDLE) {
            // Ignore changes once finished
            return;
        }
        finish(online ? STATE_SUCCESS : STATE_FAILURE);
    }

    @Override
    public void run() {
        tick();
    }
}
