/*
 * Drives a Suite one stage at a time and turns its events into SuiteRunnerListener callbacks. A
 * ProgressForwarder is registered with the suite; it wraps each event it receives in a task and
 * posts that task to the TaskExecutor. The task then calls back into the runner, which checks the
 * current state before notifying the listener. nextTest() starts the next stage, and a completion
 * returns the runner to Ready so the listener can call nextTest() again. Every failure, cancel
 * included, goes through ErrorBuilder into finishWithError, which notifies the listener at most
 * once before the runner is Done.
 */
package com.dranenor.speedtestengine;

import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;

import com.dranenor.error.ErrorCode;
import com.dranenor.error.TestError;
import com.dranenor.error.TestPhase;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.suite.DeviceIpInfo;
import com.dranenor.speedtest.suite.InterfaceInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtest.suite.SuiteError;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtest.v3suite.ProgressListener;
import com.dranenor.speedtest.v3suite.Suite;
import com.dranenor.speedtest.v3suite.SuiteConfigV3;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.Iterator;

/**
 * Runs the stages of a Suite and forwards its events to a
 * SuiteRunner.SuiteRunnerListener through the task executor.
 *
 * State steps:
 * nextTest() called with Ready = call suite.startNextStage() -> State = StageInProgress.
 * Stage completed -> State = Ready. Error or cancel -> State = Done.
 */
public class SuiteRunner2 implements SuiteRunner
{
    private static final String TAG = "SuiteRunnerV3";

    /**
     * Only Ready lets nextTest() start a stage; Done and DonePending both count as finished, which
     * makes completeStage and a repeated cancel() do nothing.
     */
    private enum SuiteState
    {
        InvalidInitialization, // Couldn't setup the suite properly. Always return an error.
        Ready,
        StageInProgress,
        DonePending, // Cancel in progress, the failure is about to be reported
        Done
    }

    private final TaskExecutor handler;
    private final SuiteConfigV3 config;
    private final Suite suite;

    /**
     * nextTest() reads this only in Ready, and Ready cannot be re-entered once the runner is Done,
     * so clearing it to null there is never dereferenced.
     */
    private Iterator<Stage> stageIterator;
    private SuiteState state;
    /**
     * The stage now running, or Stage.None between stages and after finishing; error reports read
     * it to tag the failure.
     */
    private Stage stage;
    private SuiteRunnerListener callback;
    private volatile ProgressListener progressListener;

    /**
     * Builds a runner whose suite is created with a session id; the id must be non-empty or the
     * constructor throws.
     */
    public static SuiteRunner2 createLDURunner(
            TaskExecutor handler,
            JniCommandLoop loop,
            SuiteConfigV3 config,
            String server,
            String sessionId)
    {
        return new SuiteRunner2(handler, loop, config, server, true, sessionId);
    }

    /**
     * Builds a runner whose suite is created without a session id.
     */
    public static SuiteRunner2 createLatencyRunner(
            TaskExecutor handler,
            JniCommandLoop loop,
            SuiteConfigV3 config,
            String server)
    {
        return new SuiteRunner2(handler, loop, config, server, false, null);
    }

    protected SuiteRunner2(
            TaskExecutor handler,
            JniCommandLoop loop,
            SuiteConfigV3 config,
            String server,
            boolean startWithSession,
            String sessionId)
    {
        // Check arguments
        if (handler == null) {
            throw new NullPointerException();
        }
        if (loop == null) {
            throw new NullPointerException();
        }
        if (server == null) {
            throw new NullPointerException();
        }
        // A session-based runner cannot start without an id; the latency runner passes null and is
        // not subject to this check.
        if (startWithSession && TextUtils.isEmpty(sessionId)) {
            throw new IllegalArgumentException("Session id required ldu runner");
        }

        this.config = config;
        this.handler = handler;

        boolean setupSuccessful = true;

        Pair<String, Integer> serverTuple = ServerInfo.parseHost(server);
        if (serverTuple == null) {
            // Server could not be parsed; the error is reported on the first nextTest()
            serverTuple = Pair.create("", -1);
            setupSuccessful = false;
        }

        // The suite is built even after a parse failure, with the empty host and port -1, because
        // suite is final and init() needs it to fetch the stage list.
        if (startWithSession) {
            this.suite = newLDUSuite(loop, serverTuple.first, serverTuple.second, config, sessionId);
        } else {
            this.suite = newLatencySuite(loop, serverTuple.first, serverTuple.second, config);
        }
        // init() sets the state to Ready, so the failure flag has to be applied after it.
        init();

        // We couldn't set up properly here, report things as intended.
        if (!setupSuccessful) {
            // nextTest() then reports PREPARING_CURRENT_TEST through finishWithError. That moves
            // the state to Done, so only the first call produces the failure.
            state = SuiteState.InvalidInitialization;
        }
    }

    /**
     * Lets a subclass supply a ready Suite, bypassing host parsing and the argument checks of the
     * other constructor.
     */
    protected SuiteRunner2(TaskExecutor handler, SuiteConfigV3 config, Suite suite)
    {
        this.handler = handler;
        this.config = config;
        this.suite = suite;
        init();
    }

    /**
     * This hook and newLatencySuite are called from the constructor, so an override runs before
     * any subclass field initializers.
     */
    protected Suite newLDUSuite(JniCommandLoop loop, String host, int port, SuiteConfigV3 config, String sessionId)
    {
        return Suite.createLDUSuite(loop, host, port, config, sessionId);
    }

    protected Suite newLatencySuite(JniCommandLoop loop, String host, int port, SuiteConfigV3 config)
    {
        return Suite.createLatencySuite(loop, host, port, config);
    }

    /**
     * Shared by both constructors and called after suite is assigned; it registers the forwarder,
     * then starts with no stage and a fresh stage iterator.
     */
    private void init()
    {
        setProgressListener(new ProgressForwarder(this));
        this.state = SuiteState.Ready;
        this.stage = Stage.None;
        this.stageIterator = this.suite.getStages().iterator();
    }

    @Override
    public void setListener(SuiteRunnerListener callback)
    {
        this.callback = callback;
    }

    @Override
    public void nextTest()
    {
        if (state == SuiteState.InvalidInitialization) {
            errorBuilder().withErrorCode(ErrorCode.PREPARING_CURRENT_TEST)
                .withStage(stage)
                .send(this);
        } else if (state == SuiteState.Ready) {
            // With no stages left, finish() reports onSuiteFinished instead of starting anything.
            if (!this.stageIterator.hasNext()) {
                finish();
            } else {
                // The state becomes StageInProgress before the listener and the suite are called.
                // This way progress coming from the suite is accepted, and a re-entrant nextTest()
                // from onTestStarted does nothing.
                this.stage = stageIterator.next();
                state = SuiteState.StageInProgress;
                Log.d(TAG, "Preparing stage: " + stage);
                try {
                    // callback may throw here
                    if (callback != null) {
                        callback.onTestStarted(stage);
                    }
                    suite.startNextStage();
                } catch (Exception e) {
                    // No stage is set on this builder, so the report carries the builder default
                    // Stage.None.
                    errorBuilder().withErrorCode(ErrorCode.STARTING_CURRENT_TEST)
                            .withCause(e)
                            .send(this);
                }
            }
        }
    }

    @Override
    public void cancel()
    {
        // Ignored once finished or already cancelling, so a second cancel() sends nothing.
        if (!isFinished()) {
            // DonePending makes completeStage drop any completion still queued. finishWithError
            // still accepts the cancel error because it refuses only Done.
            state = SuiteState.DonePending;
            try {
                suite.cancel();
                // A successful suite.cancel() reaches the listener as a TEST_CANCELLED failure for
                // the current stage.
                errorBuilder().
                    withStage(stage).
                    withErrorCode(ErrorCode.TEST_CANCELLED)
                    .send(this);
            } catch(Exception e) {
                // Report the stage that was running when the cancel failed.
                errorBuilder().
                    withStage(stage).
                    withErrorCode(ErrorCode.UNKNOWN).
                    withCause(e).
                    send(this);
            }
        }
    }

    @Override
    public ResolveHostReport getResolveHostReport()
    {
        return suite.getResolveHostReport();
    }

    @Override
    public InterfaceInfo getInterfaceInfo()
    {
        return suite.getInterfaceInfo();
    }

    /**
     * Stores the listener and registers the same instance with the suite; init() calls this with a
     * ProgressForwarder.
     */
    protected void setProgressListener(ProgressListener progressListener)
    {
        this.progressListener = progressListener;
        suite.setProgressListener(this.progressListener);
    }

    /**
     * Every suite event reaches the runner through this method, so a subclass overriding it
     * controls how and when those tasks run.
     */
    protected void post(Runnable task)
    {
        handler.post(task);
    }

    /**
     * Progress is passed on only while a stage runs; after a completion, cancel or failure the
     * reading is dropped.
     */
    private void reportProgress(Reading r)
    {
        if (state == SuiteState.StageInProgress && callback != null) {
            callback.onTestProgress(stage, r);
        }
        // else if not StageInProgress callbacks are called elsewhere
    }

    private void completeStage(Reading r)
    {
        // After a cancel or failure a late completion is ignored, so the listener never sees
        // onTestCompleted after onTestFailed.
        if (!isFinished())
        {
            // It is important that state changes are done before
            // the callback so that implementors can easily nextTest()
            final Stage _stage = this.stage;
            // The stage is copied first because the field is cleared to Stage.None before the
            // callback.
            this.state = SuiteState.Ready;
            this.stage = Stage.None;
            if (callback != null) {
                callback.onTestCompleted(_stage, r);
            }
        }
    }

    /**
     * Suite errors become TEST_RUN_IO failures, with the SuiteError text wrapped in an IOException
     * as the cause; like every error path, this ends the runner.
     */
    private void onError(SuiteError err)
    {
        Log.i(TAG, "Test failed stage=" + stage + " error=" + err);
        IOException e = new IOException(err.toString());
        errorBuilder().withErrorCode(ErrorCode.TEST_RUN_IO)
            .withStage(stage)
            .withCause(e)
            .send(this);
    }

    /**
     * Notices are forwarded in any state and change no state.
     */
    private void onNotice(String notice)
    {
        Log.w(TAG, "Notice stage=" + stage + " notice=" + notice);
        if (callback != null) {
            callback.onTestNotice(stage, notice);
        }
    }

    /**
     * Forwarded in any state; ipInfo must be non-null because the log line dereferences it.
     */
    private void onIpLookup(String externalIp, DeviceIpInfo ipInfo)
    {
        Log.d(TAG, String.format("Ip lookup stage=%s serverIp=%s, externalIp=%s internalIp=%s",
                stage, externalIp, ipInfo.getExternalIp(), ipInfo.getInterfaceInfo()));
        if (callback != null) {
            callback.onDeviceInfo(stage, externalIp, ipInfo);
        }
    }

    /**
     * Single exit for failures: the first call ends the runner and notifies onTestFailed, and
     * later calls are ignored because the state is already Done. DonePending still passes, which
     * is how a cancel gets reported.
     */
    private void finishWithError(Stage stageOnComplete, TestError error)
    {
        if (state != SuiteState.Done) {
            this.state = SuiteState.Done;
            this.stage = Stage.None;
            this.stageIterator = null;
            if (callback != null) {
                callback.onTestFailed(stageOnComplete, error);
            }
        }
    }

    /**
     * Reached only from nextTest() in Ready, once the stage iterator is exhausted.
     */
    private void finish()
    {
        if (state != SuiteState.Ready) {
            // this is a bug! We should always be in Ready when we finish!
            throw new IllegalStateException("Unexpected state=" + stage);
        }
        // It is important that state changes are done before
        // the callback so that implementors can easily nextTest()
        state = SuiteState.Done;
        stage = Stage.None;
        stageIterator = null;

        if (callback != null) {
            callback.onSuiteFinished();
        }
    }

    private boolean isFinished()
    {
        return state == SuiteState.Done || state == SuiteState.DonePending;
    }

    /**
     * A new builder is made per report, so settings from one failure never carry into the next.
     */
    private ErrorBuilder errorBuilder()
    {
        return new ErrorBuilder();
    }

    /**
     * Read on every ReadingTask run, before the reading is dispatched.
     */
    protected boolean isLegacyAlgorithm() {
        return config.isUseLegacyAlgorithm();
    }

    /**
     * Collects stage, code and cause for one failure; the defaults are Stage.None,
     * ErrorCode.UNKNOWN and no cause.
     */
    private static class ErrorBuilder
    {
        private Stage stage;
        private ErrorCode errorCode;
        private Exception cause;


        private ErrorBuilder()
        {
            stage = Stage.None;
            errorCode = ErrorCode.UNKNOWN;
        }

        ErrorBuilder withCause(Exception cause)
        {
            this.cause = cause;
            return this;
        }

        ErrorBuilder withStage(Stage stage)
        {
            this.stage = stage;
            return this;
        }

        ErrorBuilder withErrorCode(ErrorCode errorCode)
        {
            this.errorCode = errorCode;
            return this;
        }

        /**
         * Maps the stage to a TestPhase, attaches the cause (null when none was given) and hands
         * the result to finishWithError, which decides whether it is delivered.
         */
        void send(SuiteRunner2 forwarder)
        {
            TestError err = new TestError(TestPhase.fromTestType(stage), errorCode);
            err.setException(cause);
            forwarder.finishWithError(stage, err);
        }
    }

    /**
     * Each posted task holds the runner strongly, so a queued task keeps the runner reachable
     * until it runs.
     */
    private static abstract class BaseTask implements Runnable
    {

        protected final SuiteRunner2 owner;

        public BaseTask(SuiteRunner2 owner)
        {
            this.owner = owner;
        }
    }

    /**
     * One task type serves both progress and completion; the flag selects reportProgress or
     * completeStage.
     */
    private static class ReadingTask extends BaseTask
    {

        private final Reading reading;
        private final boolean progress; // true if in progress, false=complete

        public static ReadingTask progress2(SuiteRunner2 owner, Reading r)
        {
            return new ReadingTask(owner, r, true);
        }

        public static ReadingTask complete2(SuiteRunner2 owner, Reading r)
        {
            return new ReadingTask(owner, r, false);
        }

        public ReadingTask(SuiteRunner2 owner, Reading reading, boolean progress)
        {
            super(owner);
            this.reading = reading;
            this.progress = progress;
        }

        @Override
        public void run() {
            // The legacy algorithm reports the average bandwidth as the reading's bandwidth
            if (owner.isLegacyAlgorithm()) {
                // This overwrites the Reading object itself, so the listener receives it with the
                // averaged value in place.
                reading.setBandwidth(reading.getBandwidthAvg());
            }
            if (progress) {
                owner.reportProgress(reading);
            } else {
                owner.completeStage(reading);
            }
        }
    }

    private static class ErrorTask extends BaseTask
    {
        private final SuiteError error;

        public ErrorTask(SuiteRunner2 owner, SuiteError error)
        {
            super(owner);
            this.error = error;
        }

        @Override
        public void run()
        {
            owner.onError(error);
        }
    }

    private static class NoticeTask extends BaseTask
    {
        private final String notice;

        public NoticeTask(SuiteRunner2 owner, String notice)
        {
            super(owner);
            this.notice = notice;
        }

        @Override
        public void run()
        {
            owner.onNotice(notice);
        }
    }

    private static class IpLookupTask extends BaseTask
    {
        private final String serverIp;
        private final DeviceIpInfo info;

        public IpLookupTask(SuiteRunner2 owner, String serverIp, DeviceIpInfo info)
        {
            super(owner);
            this.serverIp = serverIp;
            this.info = info;
        }

        @Override
        public void run()
        {
            owner.onIpLookup(serverIp, info);
        }
    }

    /**
     * Listener given to the suite. It holds the runner only weakly, so the suite does not keep the
     * runner reachable, and events arriving after the runner is collected are logged and dropped.
     * Every callback only posts a task, so runner state is changed inside executed tasks and never
     * inside the suite callback itself.
     */
    private static class ProgressForwarder implements ProgressListener
    {

        final WeakReference<SuiteRunner2> owner;

        public ProgressForwarder(SuiteRunner2 owner)
        {
            this.owner = new WeakReference<>(owner);
        }

        /**
         * Returns null, after logging an error, once the runner has been garbage collected.
         */
        private SuiteRunner2 owner()
        {
            SuiteRunner2 out = this.owner.get();
            if (out == null) {
                Log.e(TAG, "Weak reference is null");
            }
            return out;
        }

        @Override
        public void progress(Reading reading)
        {
            SuiteRunner2 out = owner();
            if (out != null) {
                out.post(ReadingTask.progress2(out, reading));
            }
        }

        @Override
        public void complete(Reading reading)
        {
            SuiteRunner2 out = owner();
            if (out != null) {
                out.post(ReadingTask.complete2(out, reading));
            }
        }

        @Override
        public void error(SuiteError error)
        {
            SuiteRunner2 out = owner();
            if (out != null) {
                out.post(new ErrorTask(out, error));
            }
        }

        @Override
        public void notice(String notice)
        {
            SuiteRunner2 out = owner();
            if (out != null) {
                out.post(new NoticeTask(out, notice));
            }
        }

        @Override
        public void ipLookupComplete(String externalIp, DeviceIpInfo ipInfo)
        {
            SuiteRunner2 out = owner();
            if (out != null) {
                out.post(new IpLookupTask(out, externalIp, ipInfo));
            }
        }
    }
}
