/*
 * Runs a fixed sequence of latency, download and upload tests against one server, one test per
 * nextTest call. Each call builds a task for the test at testIndex, resolves its URL against the
 * server base URI and starts it. The task reports back through the EngineListener callbacks on
 * this object, which forward progress, completion and failure to the suite listener. Completion
 * advances testIndex and returns to an idle state so the caller can ask for the next test, while
 * an error or a cancel moves to Done for good. A nested timer fills the gaps between real progress
 * readings with extrapolated ones every 125 ms.
 */
package com.dranenor.speedtestengine;

import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.dranenor.error.ErrorCode;
import com.dranenor.error.TestError;
import com.dranenor.error.TestPhase;
import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtest.suite.InterfaceInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtest.utils.RealtimeClock;
import com.dranenor.speedtestengine.tasks.DownloadTask;
import com.dranenor.speedtestengine.tasks.LatencyPingTask;
import com.dranenor.speedtestengine.tasks.TestTask;
import com.dranenor.speedtestengine.tasks.UploadTask;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

public class DefaultSuiteRunner implements SuiteRunner, EngineListener {

    private final ExecutorService executor;
    private final String sessionGuid;
    private final FlaggedSuiteConfig settings;
    private final ServerInfo config;
    /**
     * Built lazily by getTests; prepareCurrentTest calls getTests before any task exists, so the
     * list is set by the time a task calls onReadingDone.
     */
    private List<Stage> tests = null;
    /**
     * Index into tests of the next test to run: 0 after a valid construction, and -1 after a
     * failed construction or after any failure.
     */
    private int testIndex = -1;
    private RunnerState state;
    private URI baseUri;
    private Stage currentTest = Stage.None;
    private TestTask currentTask = null;
    private URL currentUrl = null;
    private SuiteRunnerListener isListener;
    private TransferProgressTimer reporter;
    private boolean debugLogging = false;
    /**
     * Set from System.nanoTime when the active task reports that it started, and cleared to 0
     * along with the rest of the current-test state.
     */
    private long startNanos;

    public DefaultSuiteRunner(
            ExecutorService executor,
            String sessionGuid,
            FlaggedSuiteConfig settings,
            ServerInfo config
    )
    {
        this.executor = executor;
        this.sessionGuid = sessionGuid;
        this.settings = settings;
        this.config = config;

        boolean validSettings = true;

        // An empty or unparsable server URI leaves the runner in InvalidInitialization, so the
        // first nextTest reports a failure instead of running anything.
        if (!TextUtils.isEmpty(this.config.getUri())) {
            try {
                this.baseUri = new URI(this.config.getUri());
                state = RunnerState.Idle_MoreTests;
                testIndex = 0;
            } catch (URISyntaxException ex) {
                validSettings = false;
            }
        }
        else {
            validSettings = false;
        }

        if (!validSettings) {
            state = RunnerState.InvalidInitialization;
        }

        // Created in the constructor because setListener hands the listener straight on to the
        // reporter.
        createReporter();
    }

    @Override
    public void setListener(SuiteRunnerListener isListener) {
        this.isListener = isListener;
        reporter.setListener(isListener);
    }

    @Override
    public void nextTest() {

        switch (state) {
            case Idle_MoreTests:
            case Idle_NoMoreTests:

                // Idle_NoMoreTests is reached only after the last test completes, so this call
                // ends the suite with onSuiteFinished instead of starting a test.
                if (state == RunnerState.Idle_NoMoreTests) {
                    finish();
                    break;
                }

                prepareCurrentTest();
                startCurrentTest();

                break;
            case InvalidInitialization:
                fail(new TestError(TestPhase.STANDBY, ErrorCode.PREPARING_CURRENT_TEST));
                break;
            // Active and Done only log, so a call during a running test neither queues nor
            // restarts anything.
            case Active:
                Log.w("SuiteRunnerV2", "nextTest called while in another test.");
                break;
            case Done:
                Log.w("SuiteRunnerV2", "nextTest called while done");
                break;
            default:
                Log.w("SuiteRunnerV2", "nextTest unexpected state");
                break;
        }
    }

    @Override
    public void cancel() {

        // Captured before the reset because resetCurrentTest sets currentTest to None. The error's
        // phase comes from the captured stage, while fail then reports Stage.None to the listener.
        final Stage activeTest = currentTest;
        final TestTask activeTask = currentTask;

        resetCurrentTest();

        if (activeTask != null) {
            activeTask.cancel(true);
        }

        // Cancelling after Done reports nothing, so a finished or already failed suite gets no
        // second failure callback.
        if (state != RunnerState.Done) {
            fail(new TestError(TestPhase.fromTestType(activeTest), ErrorCode.TEST_CANCELLED));
        }
    }

    @Override
    public ResolveHostReport getResolveHostReport() {
        // This runner returns null for both reports, so callers must handle a missing report.
        return null;
    }

    @Override
    public InterfaceInfo getInterfaceInfo() {
        return null;
    }

    private void finish() {
        state = RunnerState.Done;
        if (isListener != null) {
            isListener.onSuiteFinished();
        }
    }

    public List<Stage> getTests() {
        if(tests == null) {
            tests = new ArrayList<Stage>(3);
            // List order is run order: index 0 latency, 1 download, 2 upload.
            tests.add(Stage.Latency);
            tests.add(Stage.Download);
            tests.add(Stage.Upload);
        }
        return tests;
    }
    
    /**
     * The protected factories let a subclass substitute tasks. Each task gets the shared executor
     * and settings and reports to the given listener.
     */
    protected TestTask createLatencyTask(final EngineListener listener) {
        final LatencyPingTask latency = new LatencyPingTask(executor, settings, listener);
        latency.setSampleCount(settings.getLatencySampleCount());

        return latency;
    }

    protected TestTask createUploadTask(final EngineListener listener, final int threadCount) {

        final TaskExecutor scheduler = createScheduler();
        final TestTask upload = new UploadTask(executor, scheduler, settings, listener, threadCount);
        // The setting is in seconds and is converted to milliseconds and narrowed to int, so for
        // example 15 s becomes 15000.
        upload.setTimeoutMs((int) TimeUnit.SECONDS.toMillis(settings.getUploadMaxDurationSeconds()));

        return upload;
    }

    protected TestTask createDownloadTask(final EngineListener listener, final int threadCount) {

        final TaskExecutor scheduler = createScheduler();
        final TestTask download = new DownloadTask(executor, scheduler, settings, listener, threadCount);
        download.setTimeoutMs((int)TimeUnit.SECONDS.toMillis(settings.getDownloadMaxDurationSeconds()));

        return download;
    }

    private void prepareCurrentTest() {

        try {
            // An out-of-range testIndex throws here, and the catch below turns it into a
            // PREPARING_CURRENT_TEST failure.
            currentTest = getTests().get(testIndex);
            switch (currentTest) {
                case Latency:
                    currentTask = createLatencyTask(this);
                    // URI.resolve replaces the last path segment of the base. A base path ending
                    // in /speed/ therefore yields /speed/latency.txt, while one ending in /speed
                    // yields /latency.txt.
                    currentUrl = baseUri.resolve("latency.txt").toURL();

                    if (debugLogging)
                        NetworkLocationManager.getInstance().getDelegates().verbose("SuiteRunnerV2", String.format("Preparing Latency Test. Url: %s", currentUrl.toString()));
                    break;
                case Download:
                    currentTask = createDownloadTask(this, settings.getDownloadThreadCount());

                    currentUrl = buildDownloadUrl();

                    if (debugLogging)
                        NetworkLocationManager.getInstance().getDelegates().verbose("SuiteRunnerV2", String.format("Preparing Download Test. Url: %s", currentUrl.toString()));
                    break;
                case Upload:
                    currentTask = createUploadTask(this, settings.getUploadThreadCount());
                    // Upload goes to the base URI itself rather than to a resolved file.
                    currentUrl = baseUri.toURL();

                    if (debugLogging)
                        NetworkLocationManager.getInstance().getDelegates().verbose("SuiteRunnerV2", String.format("Preparing Upload Test. Url: %s", currentUrl.toString()));
                    break;
                default:
                    break;
            }
        }
        catch (Exception e) {
            // Any exception, including a malformed URL, ends the suite through fail.
            // startCurrentTest then sees Done and starts nothing.
            e.printStackTrace();
            final TestError testError = new TestError(TestPhase.fromTestType(currentTest), ErrorCode.PREPARING_CURRENT_TEST);
            testError.setException(e);
            fail(testError);
        }
    }

    private URL buildDownloadUrl() throws MalformedURLException, URISyntaxException {

        URI uri = this.baseUri.resolve("random4000x4000.jpg");

        boolean useSessionId = this.settings.isUseSessionId();

        // With session ids on, the session guid is added as a guid query parameter, giving for
        // example random4000x4000.jpg?guid=<session guid>. Android's Uri builder adds the
        // parameter, and the result is parsed back into a java.net.URI.
        if (useSessionId) {

            final Uri parsedUri = Uri.parse(uri.toString());
            final Uri.Builder builder = parsedUri.buildUpon();

            builder.appendQueryParameter("guid", this.sessionGuid);

            uri = new URI(builder.build().toString());
        }

        return uri.toURL();
    }

    private void startCurrentTest() {

        // Skips starting when preparation has already failed and moved the runner to Done.
        if (state != RunnerState.Done) {
            try {
                if (debugLogging)
                    NetworkLocationManager.getInstance().getDelegates().verbose("SuiteRunnerV2", String.format("Starting %s Test.", currentTest.toString()));
                switch (currentTest) {
                    case Latency:
                    case Download:
                    case Upload:
                        // State becomes Active before the start call, so any nextTest call from
                        // here on is ignored; a stage of None falls through and leaves the state
                        // idle.
                        state = RunnerState.Active;
                        currentTask.start(currentUrl);
                        break;
                    default:
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                final TestError testError = new TestError(TestPhase.fromTestType(currentTest), ErrorCode.STARTING_CURRENT_TEST);
                testError.setException(e);
                fail(testError);
            }
        }
    }

    /**
     * Every failure path ends here. It clears the current-test state and the progress timer and
     * sets testIndex to -1 and state to Done, so later nextTest calls only log.
     */
    private void fail(final TestError testError ) {
        final Stage oldTest = currentTest;

        resetCurrentTest();

        reporter.reset();

        testIndex = -1;
        state = RunnerState.Done;

        if (isListener != null) {
            isListener.onTestFailed(oldTest, testError);
        }
    }


    /**
     * Clears only what identifies the running test; callers set testIndex and state themselves.
     */
    private void resetCurrentTest() {
        currentTest = Stage.None;
        currentUrl = null;
        currentTask = null;
        startNanos = 0;
    }

    /**
     * Idle_MoreTests and Idle_NoMoreTests differ only in whether nextTest starts a test or
     * finishes the suite.
     */
    private static enum RunnerState {
        InvalidInitialization,
        Idle_MoreTests,
        Idle_NoMoreTests,
        Active,
        Done,
    }

    @Override
    public void onStarted() {
        startNanos = System.nanoTime();
        if (isListener != null) {
            isListener.onTestStarted(currentTest);
        }
    }

    @Override
    public void onReading(Reading reading) {
        // Each real reading restarts the timer, which forwards the reading at once and then
        // extrapolates from it until the next one.
        reporter.startReporting(currentTest, reading);
    }

    @Override
    public void onReadingDone(Reading reading) {
        final Stage oldTest = currentTest;

        resetCurrentTest();

        // The timer is reset before the completion is reported, so a pending tick for the finished
        // test finds it stopped and posts nothing.
        reporter.reset();

        // For example, completing the upload at index 2 makes testIndex 3, which equals the list
        // size, so the next nextTest call finishes the suite.
        testIndex++;

        if (testIndex < tests.size()) {
            state = RunnerState.Idle_MoreTests;
        }
        else {
            state = RunnerState.Idle_NoMoreTests;
        }

        if (isListener != null) {
            isListener.onTestCompleted(oldTest, reading);
        }
    }

    @Override
    public void onError(TestError error) {
        // Task errors take the same path as preparation and start failures.
        fail(error);
    }

    @Override
    public void onStatus(String status) {
        // Notices are logged at warning level and forwarded with the current stage, which is None
        // when no test is active.
        Log.w("SuiteRunnerV2", "Notice stage=" + currentTest + " notice=" + status);
        if (this.isListener != null) {
            isListener.onTestNotice(currentTest, status);
        }
    }

    private void createReporter() {
        final TaskExecutor scheduler = createScheduler();
        reporter = createProgressReporter(scheduler);
    }

    protected TransferProgressTimer createProgressReporter(TaskExecutor scheduler) {

        return new TransferProgressTimer(scheduler, RealtimeClock.getInstance());
    }

    /**
     * A Handler built without a Looper binds to the calling thread's Looper, so this must run on a
     * thread that has one, and ticks then run on that thread.
     */
    protected TaskExecutor createScheduler() {
        return new HandlerTaskExecutor(new Handler());
    }

    /**
     * Sends a progress update for each real reading, then one more every intervalMillis. Each
     * extra update reuses the last reading's bytes and percent but advances its elapsed time.
     */
    static class TransferProgressTimer {
        private final TaskExecutor scheduler;
        private final RealtimeClock clock;
        /**
         * Counts ticks scheduled since the last reading; tick n is due at startedAt plus n
         * intervals.
         */
        private int tickCount = 0;
        /**
         * -1 marks the timer as stopped, and a tick that finds it so posts nothing and does not
         * reschedule.
         */
        private long startedAt = -1;
        private Reading reading;
        private Stage currentTest;
        private SuiteRunnerListener listener;
        private static long intervalMillis = 125;

        private final Runnable tickRunnable = new Runnable() {
            @Override
            public void run() {
                TransferProgressTimer.this.tick();
            }
        };

        public TransferProgressTimer(TaskExecutor scheduler, RealtimeClock clock) {
            this.scheduler = scheduler;
            this.clock = clock;
        }

        public void setListener(SuiteRunnerListener listener) {
            this.listener = listener;
        }

        public void startReporting(final Stage currentTest, final Reading reading) {

            // Resetting first restarts tickCount at 0, so the first tick scheduled for the new
            // reading is number 1.
            reset();
            startedAt = clock.getElapsedRealtime();
            this.reading = reading;
            this.currentTest = currentTest;
            scheduleTick();

            if (listener != null) {
                listener.onTestProgress(currentTest, reading);
            }
        }

        private void scheduleTick() {
            // Incremented before posting, so the posted tick checks against the due time of its
            // own slot.
            ++tickCount;
            scheduler.postDelayed(tickRunnable, intervalMillis);
        }

        // Between real readings, reports an extrapolated reading with the elapsed time advanced per tick
        private void tick() {
            final long nowElapsed = clock.getElapsedRealtime();
            final long expectedElapsed = startedAt + (tickCount * intervalMillis);
            // A tick that fires before its due time is dropped without rescheduling, which also
            // ends the extrapolation until the next real reading.
            if (startedAt != -1 && nowElapsed >= expectedElapsed) {
                // Example: a reading at 500 ms with 1,000,000 bytes gives on tick 1 an elapsedMs
                // of 625 and a bandwidth of 1000 * 1,000,000 / 625 = 1,600,000 per second. Tick 2
                // gives 750 ms and 1,333,333, so the rate decays while no new data arrives.
                final long elapsedMs = reading.getElapsedMillis() + (tickCount * intervalMillis);
                final long bandwidth;
                if (elapsedMs > 0) {
                    bandwidth = (1000 * reading.getBytes()) / elapsedMs;
                } else {
                    // Keeps the reading's own bandwidth when elapsed time is not positive, which
                    // avoids a division by zero.
                    bandwidth = reading.getBandwidth();
                }

                final Reading updateReading = Reading.createTransferNoAvg(
                        reading.getPercent(),
                        bandwidth,
                        reading.getBytes(),
                        elapsedMs
                );

                scheduleTick();
                if (listener != null) {
                    listener.onTestProgress(currentTest, updateReading);
                }
            }
        }

        /**
         * Does not remove the posted runnable; it stops the chain by making the next tick find
         * startedAt at -1.
         */
        public void reset() {
            startedAt = -1;
            tickCount = 0;
        }
    }
}
