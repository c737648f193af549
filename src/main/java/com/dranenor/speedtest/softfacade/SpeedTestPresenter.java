/*
 * Turns the test engine's callbacks into screen phases and paces the engine by posting delayed
 * tasks to the application handler. The engine first asks accepts(), which sets Latency and calls
 * nextTest two seconds later. After each stage it asks acceptsPhase(), which sets a "Before" phase
 * and schedules the next phase together with nextTest. runToken is bumped by each new run and by
 * onError, and every delayed task that calls nextTest drops itself if the token has changed.
 * Readings go into a ReadingStore, which is replaced on each new config. Phase changes reach
 * observers once per actual change, and the screen callback is used only when one is set.
 */
package com.dranenor.speedtest.softfacade;

import android.util.Log;

import com.dranenor.delegates.SpeedTestDelegate;
import com.dranenor.error.TestError;
import com.dranenor.framework.Listener;
import com.dranenor.framework.ListenerBroadcaster;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.softfacade.fragments.SpeedTestFragment;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.ReadingStore;
import com.dranenor.speedtestengine.SpeedTestController;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.StageObserver;
import com.dranenor.speedtestengine.config.TestSessionConfig;

public class SpeedTestPresenter implements SpeedTestDelegate, StageObserver {
    private PresenterCallback callback;
    private final ListenerBroadcaster<SpeedTestPresenter> observers =
            new ListenerBroadcaster<>();
    /**
     * Starts at None and is changed only through setPhase, so observers see every transition.
     */
    private SpeedTestFragment.TestPhase phase = SpeedTestFragment.TestPhase.None;
    /**
     * Holds the readings of the current session; the bandwidth and percent getters read its last
     * entry per stage.
     */
    private ReadingStore results = new ReadingStore();
    /**
     * Volatile so delayed tasks read the latest value when they compare it against the token they
     * captured.
     */
    private volatile int runToken;

    public PresenterCallback getCallback() {
        return callback;
    }

    public void setCallback(PresenterCallback callback) {
        this.callback = callback;
    }

    /**
     * The test screen, told of each phase change and reading (SpeedTestFragment).
     */
    public interface PresenterCallback {
        void onLatencyStart();
        void createInfoLayout();
        void onRestart();
        void onDownloadProgress(Stage stage, Reading reading);
        void onUploadProgress(Stage stage, Reading reading);
        void showLatencyResult();
        void showDownloadResult();
        void showUploadResult();
        void onPrepareTest();
        void createGaugeLayout();
        void createPlaceholderLayout();
        void createProgressLayout();
        void cycleHostingText();
        void onPreparingResult();
        void onResultReady();
        void onTestError();
        void onStateChanged();
    }

    public SpeedTestFragment.TestPhase getPhase() {
        return phase;
    }

    public void addObserver(Listener<SpeedTestPresenter> observer) {
        observers.addListener(observer);
    }

    public void removeObserver(Listener<SpeedTestPresenter> observer) {
        observers.removeListener(observer);
    }

    private void setPhase(SpeedTestFragment.TestPhase phase) {
        // Setting the phase it already has notifies no observer, so observers run once per actual
        // change.
        if (phase != this.phase) {
            this.phase = phase;
            observers.dispatch(this);
        }
    }

    @Override
    public boolean accepts(SpeedTestController controller) {
        setPhase(SpeedTestFragment.TestPhase.Latency);
        Log.d("SpeedTestDebug", "onSpeedTestsWillStart");
        // Pre-incremented so this run gets a new token and every task still pending from an
        // earlier run sees a mismatch and returns.
        final int token = ++runToken;
        if (getCallback() != null) {
            getCallback().onLatencyStart();
        }
        // The engine goes on with its first step 2 seconds after it is accepted.
        SpeedTestApplication.getHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (token != runToken) return;
                controller.nextTest();
            }
        }, 2000);

        return true;
    }

    @Override
    public void onStart2() {
        Log.d("SpeedTestDebug", "speedTestReady");
        // Only the phase set by onSuiteComplete leads on to the begin-test button.
        if (phase == SpeedTestFragment.TestPhase.LocatingClosestServer) {
            SpeedTestApplication.getHandler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Checked again after the 1 second delay because a new run or an error may
                    // have changed the phase meanwhile; this task guards on the phase, not the
                    // token.
                    if (phase == SpeedTestFragment.TestPhase.LocatingClosestServer) {
                        setPhase(SpeedTestFragment.TestPhase.BeginTestButton);
                        Log.d("SpeedTestDebug", "onBeginTestButton");
                        if (getCallback() != null) {
                            getCallback().createInfoLayout();
                        }
                    }
                }
            }, 1000);
        }
    }

    @Override
    public void onStageStart(Stage phase) {}

    @Override
    public void onStageResult(Stage phase, Reading result) {
        // Every intermediate reading is stored, not only the final one, so the getters below
        // follow live progress.
        results.add(phase, result);
        switch (phase) {
            // Latency readings call onRestart, while download and upload readings pass the reading
            // on as progress.
            case Latency:
                if (getCallback() != null) {
                    getCallback().onRestart();
                }
                break;
            case Download:
                if (getCallback() != null) {
                    getCallback().onDownloadProgress(phase, result);
                }
                break;
            case Upload:
                if (getCallback() != null) {
                    getCallback().onUploadProgress(phase, result);
                }
                break;
        }
    }

    @Override
    public void onStageComplete(Stage phase, Reading result) {
        // Marks this reading as the stage's chosen result before the matching show*Result callback
        // runs.
        results.select(phase, result);
        switch (phase) {
            case Latency:
                if (getCallback() != null) {
                    getCallback().showLatencyResult();
                }
                break;
            case Download:
                if (getCallback() != null) {
                    getCallback().showDownloadResult();
                }
                break;
            case Upload:
                if (getCallback() != null) {
                    getCallback().showUploadResult();
                }
                break;
        }
    }

    @Override
    public boolean acceptsPhase(final SpeedTestController controller, final Stage phase) {
        boolean accepted = true;
        // Captures the current token without incrementing it, so these tasks die only if accepts()
        // or onError() runs in the meantime.
        final int token = runToken;
        switch (phase) {
            case Latency:
                Log.d("SpeedTestDebug", "onLatency");

                if (getCallback() != null) {
                    getCallback().onPrepareTest();
                }
                // staged transition: before-download after a short delay, then download
                SpeedTestApplication.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        SpeedTestApplication.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (token != runToken) return;
                                setPhase(SpeedTestFragment.TestPhase.BeforeDownload);
                                Log.d("SpeedTestDebug", "onBeforeDownload");
                                if (getCallback() != null) {
                                    getCallback().createGaugeLayout();
                                }
                            }
                        }, 500);

                        SpeedTestApplication.getHandler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (token != runToken) return;
                                setPhase(SpeedTestFragment.TestPhase.Download);
                                Log.d("SpeedTestDebug", "onDownload");
                                if (getCallback() != null) {
                                    getCallback().createPlaceholderLayout();
                                }
                                controller.nextTest();
                            }
                        }, 1500);
                    }
                }, 500);
                break;
            // Each later stage sets its Before phase at once and its main phase about 1 second
            // later, when the engine goes on with its next step.
            case Download:
                setPhase(SpeedTestFragment.TestPhase.BeforeUpload);
                Log.d("SpeedTestDebug", "onBeforeUpload");
                if (getCallback() != null) {
                    getCallback().createProgressLayout();
                }
                SpeedTestApplication.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (token != runToken) return;
                        setPhase(SpeedTestFragment.TestPhase.Upload);
                        Log.d("SpeedTestDebug", "onUpload");
                        if (getCallback() != null) {
                            getCallback().cycleHostingText();
                        }
                        controller.nextTest();
                    }
                }, 1000);
                break;
            case Upload:
                setPhase(SpeedTestFragment.TestPhase.BeforeResult);
                Log.d("SpeedTestDebug", "onBeforeResult");
                if (getCallback() != null) {
                    getCallback().onPreparingResult();
                }
                SpeedTestApplication.getHandler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (token != runToken) return;
                        setPhase(SpeedTestFragment.TestPhase.Result);
                        Log.d("SpeedTestDebug", "onResult");
                        if (getCallback() != null) {
                            getCallback().onResultReady();
                        }
                        controller.nextTest();
                    }
                }, 1000);
                break;
            // Any other stage is refused and schedules no nextTest.
            default:
                accepted = false;
                break;
        }

        return accepted;
    }

    @Override
    public void onConfig(TestSessionConfig config) {
        // A new config starts a fresh store, so a store returned earlier by getResults no longer
        // receives readings.
        results = new ReadingStore();
    }

    @Override
    public void onStop() {}

    @Override
    public void onError(TestError error) {
        Log.d("SpeedTestDebug", "onSpeedTestError");
        // Invalidates every pending delayed task, so after an error no later phase is set and
        // nextTest is not called.
        runToken++;
        setPhase(SpeedTestFragment.TestPhase.Error);
        if (getCallback() != null) {
            getCallback().onTestError();
        }
    }

    @Override
    public void onFinish() {}

    /**
     * Returns 0 when no download reading exists yet.
     */
    public long getDownloadBandwidth() {
        Reading reading = results.getLast(Stage.Download);
        return reading == null ? 0L : reading.getBandwidth();
    }

    public long getUploadBandwidth() {
        Reading reading = results.getLast(Stage.Upload);
        return reading == null ? 0L : reading.getBandwidth();
    }

    /**
     * -1 marks "no reading yet" and is distinct from a real 0 percent; the upload percent uses the
     * same rule.
     */
    public float getDownloadPercent() {
        Reading reading = results.getLast(Stage.Download);
        return reading == null ? -1f : reading.getPercent();
    }

    public float getUploadPercent() {
        Reading reading = results.getLast(Stage.Upload);
        return reading == null ? -1f : reading.getPercent();
    }

    public ReadingStore getResults() {
        return results;
    }

    @Override
    public void onSuiteComplete() {
        // Returns to LocatingClosestServer, the only phase from which onStart2 can move on to
        // BeginTestButton.
        setPhase(SpeedTestFragment.TestPhase.LocatingClosestServer);

        PresenterCallback callback = getCallback();
        if (callback != null) {
            callback.onStateChanged();
        }
    }
}
