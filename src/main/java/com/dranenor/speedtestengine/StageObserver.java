package com.dranenor.speedtestengine;

import com.dranenor.error.TestError;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.config.TestSessionConfig;

/**
 * Observes the stages and lifecycle of a speed test run.
 */
public interface StageObserver {
    /**
     * Gets posted if the test is not successful.
     * @param e The error that caused test failure
     */
    void onError(TestError e);

    /**
     * Notifies that a stage is beginning.
     *
     * @param stage The stage beginning
     */
    void onStageStart(Stage stage);

    /**
     * Notifies that a stage has new, incremental results.
     *
     * @param s The running stage
     * @param r The current values
     */
    void onStageResult(Stage s, Reading r);

   /**
     * Receives the test configuration that will be used in this pass.
     *
     * @param config The configured settings in use
     */
    void onConfig(TestSessionConfig config);

    /**
     * Notifies that a stage has finished.
     *
     * @param s The stage that was completed
     * @param r The values for this stage
     */
    void onStageComplete(Stage s, Reading r);
    /**
     * Called when a test could not be made ready, which ResultListener reports as onCancel.
     */
    void onStop();
    /**
     * Called when the engine becomes ready, which ResultListener reports as onStart.
     */
    void onStart2();
    /**
     * Called after a suite has completed, which ResultListener reports as onStop.
     */
    void onFinish();
    /**
     * Called when engine preparation begins.
     */
    void onSuiteComplete();
}
