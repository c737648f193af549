/*
 * Keeps an Android activity window's keep-screen-on flag in step with two conditions: a test is
 * running, and keeping the screen on was requested. Test state comes from the StageObserver
 * callbacks: onConfig marks the start, and onFinish or onError marks the end. The request comes
 * from setKeepOnRequested. Every change goes through updateScreenFlag, and flagApplied records
 * whether the flag is set, so the window is touched only on a real transition.
 */
package com.dranenor.speedtest.app;

import android.app.Activity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dranenor.error.TestError;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.StageObserver;
import com.dranenor.speedtestengine.config.TestSessionConfig;

/**
 * Test observer for Activity actions during testing. Keeps the screen on
 * while a test is running and keeping it on was requested.
 */
public class ActivityTracker implements StageObserver {

    private static final String TAG = ActivityTracker.class.getSimpleName();
    private Activity activity;
    private boolean testRunning = false;
    private boolean keepOnRequested = false;
    /**
     * True only after addFlags succeeded; a null window leaves it unchanged, so a later update
     * tries again.
     */
    private boolean flagApplied = false;

    public ActivityTracker() {}

    public void setActivity(Activity activity) {
        if (activity == null) {
            throw new NullPointerException("activity is null");
        }
        // Switching to a different activity first clears the flag on the old window; passing the
        // same activity again keeps the current state.
        if (this.activity != null && this.activity != activity) {
            clearActivity(this.activity);
        }
        this.activity = activity;
    }

    public void clearActivity(Activity activity) {
        // Only the attached activity can detach itself, so a call for a replaced activity does
        // nothing. The request is reset before the update, which clears the flag while the window
        // is still reachable.
        if (this.activity == activity) {
            keepOnRequested = false;
            updateScreenFlag();
            this.activity = null;
        }
    }

    public void setKeepOnRequested(boolean keepOnRequested) {
        // Ignored with no activity attached, so keepOnRequested can only be true while one is
        // attached.
        if (this.activity != null && this.keepOnRequested != keepOnRequested) {
            this.keepOnRequested = keepOnRequested;
            updateScreenFlag();
        }
    }

    // State-setters

    @Override
    public void onStart2() {
    }

    @Override
    public void onStop() {}

    @Override
    public void onSuiteComplete() {}

    @Override
    public void onStageStart(Stage stage) {}

    @Override
    public void onStageResult(Stage stage, Reading reading) {}

    @Override
    public void onStageComplete(Stage stage, Reading reading) {}

    @Override
    public void onFinish() {
        onTestStopped();
    }

    @Override
    public void onConfig(TestSessionConfig config) {
        // onConfig is the start signal here; if keep-on was requested, the flag is added now.
        testRunning = true;
        updateScreenFlag();
    }

    @Override
    public void onError(TestError error) {
        onTestStopped();
    }

    private void onTestStopped() {
        testRunning = false;
        updateScreenFlag();
    }

    // Actions

    private void updateScreenFlag() {
        if (testRunning && keepOnRequested) {
            addScreenOnFlag();
        } else {
            clearScreenOnFlag();
        }
    }

    // Protected accessors

    protected boolean isTestRunning() {
        return testRunning;
    }

    protected boolean isKeepOnRequested() {
        return keepOnRequested;
    }

    protected boolean isFlagApplied() {
        return flagApplied;
    }

    protected Activity getActivity() {
        return activity;
    }

    protected void addScreenOnFlag() {
        if (!flagApplied) {
            Window window = activity.getWindow();
            if (window != null) {
                window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                flagApplied = true;
            } else {
                Log.e(TAG, "Window unavailable; unable to keep screen on");
            }
        }
    }

    protected void clearScreenOnFlag() {
        if (flagApplied) {
            Window window = activity.getWindow();
            if (window != null) {
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                flagApplied = false;
            } else {
                Log.e(TAG, "Window unavailable; unable to disable screen on");
            }
        }
    }
}
