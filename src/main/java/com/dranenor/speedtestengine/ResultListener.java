package com.dranenor.speedtestengine;

import com.dranenor.error.TestError;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.config.TestSessionConfig;

/**
 * Receives the lifecycle and stage events of a speed test run.
 */
public interface ResultListener {
    /**
     * Posted when the engine becomes ready.
     */
    void onStart();
    /**
     * Posted after the suite has completed.
     */
    void onStop();
    /**
     * Gets posted if the test is not successful.
     *
     * @param e The error that caused test failure
     */
    void onError(TestError e);
    /**
     * Notifies that a stage is beginning.
     *
     * @param s The stage beginning
     */
    void         onStageStart(Stage s);
    /**
     * Notifies that a stage has new, incremental results.
     *
     * @param s The running stage
     * @param r The current values
     */
    void onStageResult(Stage s, Reading r);
    /**
     * Posted with the test configuration that will be used in this pass.
     *
     * @param e The configured settings in use
     */
    void onConfig(TestSessionConfig e);
    /**
     * Notifies that a stage has finished.
     *
     * @param s The stage that was completed
     * @param r The values for this stage
     */
    void onStageComplete(Stage s, Reading r);
    /**
     * Posted when engine preparation begins.
     */
    void onSuiteComplete();
    /**
     * Posted when the test could not be made ready.
     */
    void onCancel();
    /**
     * Adds an observer of incremental results
     * @param o The listener of sequential stage calls.
     */
    void addObserver(StageObserver o);
    /**
     * Removes an observer of incremental results
     * @param o The listener passed to {@link #addObserver(StageObserver)}.
     */
    boolean removeObserver(StageObserver o);
}
