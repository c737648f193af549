/*
 * Watches a SpeedTestController and, when it reports onFinish, marks the test finished, stops
 * observing and dispatches itself to its registered listeners. Only onFinish of the stage observer
 * does anything; all other engine callbacks are empty. Listeners such as the banner presenter then
 * read isTestFinished to see the new state.
 */
package com.dranenor.speedtest.bannerad;

import com.dranenor.error.TestError;
import com.dranenor.framework.ListenerBroadcaster;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.StageObserver;
import com.dranenor.speedtestengine.config.TestSessionConfig;

/**
 * Dispatches one event, when the speed test has finished, and then stops observing the engine.
 */
public class TestCompletionWatcher
    extends ListenerBroadcaster<TestCompletionWatcher>
{
    /** The object to which we should be listening */
    private final SpeedTestController engine;
    /**
     * Only onFinish is handled; every other stage callback is left empty on purpose.
     */
    private final StageObserver listener = new StageObserver() {
            @Override
            public void onConfig(TestSessionConfig config) {

            }

            @Override
            public void onError(TestError error) {

            }

            @Override
            public void onStart2() {

            }

            @Override
            public void onStageStart(Stage stage) {

            }

            @Override
            public void onStageComplete(Stage stage, Reading rval) {

            }

            @Override
            public void onStageResult(Stage stage, Reading reading) {

            }

            @Override
            public void onStop() {

            }

            @Override
            public void onSuiteComplete() {

            }

            @Override
            public void onFinish() {
                onFinished();
            }
        };
    /**
     * Once set it is never reset, so it reflects the first finish only.
     */
    private boolean finished = false;

    public TestCompletionWatcher(SpeedTestController engine) {
        this.engine = engine;
        // Observing starts at construction, so a finish is caught only if it happens after the
        // watcher is built.
        this.engine.addObserver(listener);
    }

    public boolean isTestFinished() {
        return finished;
    }

    private void onFinished() {
        // Set before dispatch so listeners that call isTestFinished see true; removing the
        // observer stops later onFinish calls from reaching this watcher.
        finished = true;
        engine.removeObserver(listener);
        dispatch(this);
    }
}
