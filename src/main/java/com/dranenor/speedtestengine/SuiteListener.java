package com.dranenor.speedtestengine;

import com.dranenor.error.TestError;

/**
 * Receives the results and lifecycle of a speed test run. Stage events go to a
 * {@link StageObserver}.
 */
public interface SuiteListener {
    /**
     * Signals the start of a run.
     */
    void onStart();

    /**
     * Gets posted if the test is not successful.
     * @param units The preferred speed unit
     * @param error The error that caused test failure
     * @param result The partial result that was collected
     */
    void onFailure(SpeedUnit units, TestError error, TestResult result);

    /**
     * Receives the preferred unit chosen in settings.
     * @param unit For use with following values
     */
    void onSpeedUnit(SpeedUnit unit);
    /**
     * Asks the listener to clear its logs.
     */
    void onResetLogs();

    /**
     * Posted after a speed test run has completed.
     * @param unit For use with following values
     * @param c The complete test results
     */
    void onResult(SpeedUnit unit, TestResult c);

    /**
     * Receives the result once its protocol is known.
     */
    void onProtocol(TestResult r);

    /**
     * Receives a result together with an error that affected it.
     */
    void onResultError(TestResult r, Exception e);

    /**
     * Receives the two clock names from an engine notice.
     */
    void onClockTypes(String mClockType,
                      String monotonicType);

    /**
     * Receives the finished test.
     */
    void onComplete(TestResult mCurrentTest);

    /**
     * Signals the end of the listener's run.
     */
    void onFinish();
}
