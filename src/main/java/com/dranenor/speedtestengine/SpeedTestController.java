/*
 * Drives one speed test at a time through a state machine. prepare() waits for the v3 loader, the
 * session config and the server list; start() builds a TestResult and an engine for the selected
 * server; EngineCallback turns engine events into result fields, reporter calls and observer
 * events. prepare, start, nextTest, cancelTest and each asynchronous callback take
 * dispatcher.lock() and release it in finally. The config, server and engine callbacks drop their
 * events once they are no longer the current callback. Stage events reach StageObservers through
 * ObserverDispatcher's queue, while SuiteListener, ServerTester and TestEventListener are called
 * directly.
 */
package com.dranenor.speedtestengine;

import android.content.Context;
import android.util.Log;

import com.dranenor.delegates.SpeedTestDelegate;
import com.dranenor.error.ErrorCode;
import com.dranenor.error.TestError;
import com.dranenor.error.TestPhase;
import com.dranenor.framework.Listener;
import com.dranenor.framework.Request2;
import com.dranenor.framework.SuspendableQueue;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.app.ActionSink;
import com.dranenor.speedtest.app.LoaderHolder;
import com.dranenor.speedtest.suite.DeviceIpInfo;
import com.dranenor.speedtest.suite.InterfaceInfo;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.config.TestSessionConfig;
import com.dranenor.speedtestengine.reporting.TestEventListener;

import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a speed test suite against the selected server and dispatches its progress to observers.
 */
public class SpeedTestController {
    private static final String LOG_TAG                    = "SpeedTestHandler";
    /**
     * Queues observer events and provides the lock()/unlock() pair that the controller wraps
     * around its state changes.
     */
    private ObserverDispatcher  dispatcher                =            new ObserverDispatcher();

    /**
     * Moves IDLE, PREPARING_ENGINE, ENGINE_READY, PREPARING_TEST, TEST_READY, and back to
     * ENGINE_READY when a suite finishes. Any failure sets ERROR, and from there only prepare()
     * leads on.
     */
    private State     state                    =    State.IDLE;
    /**
     * The stage the engine last reported as started. It is reset to None when a stage completes or
     * fails, and cancelTest passes it to failAtStage.
     */
    private Stage             stage                    =    Stage.None;



    private final Context                 context;
    private final ActionSink              appListener;
    private final SuiteListener           suiteListener;
    private final ExecutorService         executor;


    private final TaskExecutor            loopProvider;
    private final LoaderHolder.LoopRequest        v3Loader;
    private final ServerSelector        serverConfigProvider;
    private final ConfigProvider        configSource;
    private final ServerTester            resultSink;




    private final TestEventListener              reporter;

    private final TraceRouteController            clockSync;

    /**
     * Both readiness flags are set only by their callbacks and never reset, so once true, later
     * prepare() calls skip those requests.
     */
    private boolean                               enginePrepared    =                       false;
    private boolean                               serverConfigReady;

    /**
     * Starts unselected. beginTest sets it to null and beginServerTest replaces it with the
     * selector's choice, which is why getCurrentServer checks for null.
     */
    private ServerSelection                       serverConfig        =       ServerSelection.unselected();
    /**
     * Built per test in beginServerTest, read by the engine factories and fallbackToV2, and
     * cleared when the suite finishes or fails.
     */
    private TestSessionConfig                     engineConfig;

    /**
     * Written only by updateSpeedUnit and returned by getSpeedUnit; other paths call readSpeedUnit
     * each time. The initial Mbps differs from readSpeedUnit's default index 0, which gives kbps.
     */
    private SpeedUnit                             speedUnit                  =       SpeedUnit.Mbps;

    /**
     * Replaced by a new TestResult in each beginServerTest and filled by engine callbacks;
     * getResult hands out this same object.
     */
    private TestResult                            result                   =               null;

    /**
     * The current runner and the callback it was given. releaseEngine clears both, and
     * EngineCallback events count only while engineCallback is that same instance.
     */
    private SuiteRunner                           engine;
    private EngineCallback                        engineCallback;
    private final EngineState                     engineState                  =          new EngineState();
    /**
     * Set by fallbackToV2 and read then cleared by startEngine, so it forces the HTTP engine for
     * one engine creation only.
     */
    private boolean                               fallbackPending        =              false;

    // Used by resolve host reports
    private boolean                               reportFetched =                  false;


    protected @Unguarded enum State {
        IDLE,
        PREPARING_ENGINE,
        ENGINE_READY,
        PREPARING_TEST,
        TEST_READY,
        ERROR
    }



    /**
     * Optional delegate. When it is null, notifyTestStarting and notifyStage return false, so the
     * engine is advanced right away.
     */
    private SpeedTestDelegate listener;

    public void setListener(SpeedTestDelegate listener) {
        this.listener = listener;
    }

    /**
     * Only stores its collaborators; no loader, config or server request starts until prepare().
     */
    public SpeedTestController(Context context,
                               TaskExecutor loopProvider,
                               SuiteListener suiteListener,
                               ActionSink appListener,
                               ServerTester resultSink,
                               ExecutorService executor,
                               ConfigProvider configSource,
                               ServerSelector serverConfigProvider,
                               LoaderHolder.LoopRequest v3Loader,
                               TraceRouteController clockSync,
                               TestEventListener reporter) {
        this.context                    =                           context;
        this.loopProvider             =                loopProvider;
        this.suiteListener          =                     suiteListener;
        this.appListener         =         appListener;
        this.executor          =                  executor;
        this.resultSink             =                resultSink;
        this.serverConfigProvider                  =         serverConfigProvider;
        this.configSource              =            configSource;
        this.v3Loader                =              v3Loader;
        this.clockSync             =           clockSync;
        this.reporter                  =                            reporter;
    }

    /**
     * Registration goes straight to the ObserverList and is not queued.
     */
    public void addObserver(StageObserver observer) {
        dispatcher.addObserver(observer);
    }

    public boolean removeObserver(StageObserver observer) {
        return dispatcher.removeObserver(observer);
    }

    /**
     * Starts preparing the engine when idle or after an error. The engine becomes ready once the
     * v3 loader, the config and the servers are available.
     */
    public void prepare() {
        dispatcher.lock();
        try {
            Log.d(LOG_TAG, "SpeedTestHandler:prepareEngine: mState=" + state);
            // Calls while preparing, ready or testing return without effect; only IDLE and ERROR
            // can begin a new preparation.
            if (state != State.IDLE && state != State.ERROR) {
                return;
            }
            state = State.PREPARING_ENGINE;
            // Observers get onSuiteComplete as the signal that preparation began; like every
            // observer event, it goes through the dispatcher queue.
            dispatcher.onSuiteComplete();
            // If the loader, config and servers are all already available, the engine becomes
            // ready inside this call; otherwise the pending requests finish the job through
            // retryPrepare.
            if (canPrepare()) {
                markEngineReady();
            }
        } finally {
            dispatcher.unlock();
        }
    }
    // Non-short-circuit so that every check gets to start its request.
    private boolean canPrepare() {
        // Example: on a first prepare() with the loader idle, all three calls still run, so the
        // loader starts and the config and server requests go out in the same pass, and the result
        // is false.
        return   checkV3Loader() &
                 ensureEnginePrepared() &
                 ensureServersLoaded();
    }


    private void retryPrepare() {
        // Each asynchronous completion lands here. The state check drops completions that arrive
        // after a failure or after readiness, and canPrepare returns true only when all three
        // resources are in.
        if (state == State.PREPARING_ENGINE && canPrepare()) {
            markEngineReady();
        }
    }

    /**
     * Non-null while a config request is outstanding. This blocks a second request, and a finished
     * callback uses it to recognize whether it is still current.
     */
    private ConfigProvider.ConfigCallback prepareCallback;

    private boolean ensureEnginePrepared() {
        // Requests the config at most once per outstanding callback and returns false until
        // onReady has run; onReady then retries preparation itself.
        if (!enginePrepared && prepareCallback == null) {
            prepareCallback = new ConfigProvider.ConfigCallback() {
                @Override
                public void onReady() {
                    // A callback that is no longer the stored one, because it already finished,
                    // ignores further events.
                    if (prepareCallback == this) {
                        dispatcher.lock();
                        try {
                            prepareCallback = null;
                            enginePrepared = true;
                            retryPrepare();
                        } finally {
                            dispatcher.unlock();
                        }
                    }
                }

                @Override
                public void onError(Exception e) {
                    if (prepareCallback == this) {
                        dispatcher.lock();
                        try {
                            prepareCallback = null;
                            // A config failure ends preparation in ERROR. prepareCallback was
                            // cleared first, so the next prepare() issues a fresh request.
                            TestError prepError = new TestError(TestPhase.PREPARATION, ErrorCode.PREPARING_CURRENT_TEST);
                            prepError.setException(e);
                            failWith(prepError);
                        } finally {
                            dispatcher.unlock();
                        }
                    }
                }
            };



            // The field is assigned before the request, so a callback fired synchronously inside
            // requestConfig already passes the identity check.
            configSource.requestConfig(prepareCallback);
        }
        return enginePrepared;
    }


    /**
     * The state guard makes repeated calls harmless: only the first call from PREPARING_ENGINE
     * emits onStart.
     */
    private void markEngineReady() {
        if (state == State.PREPARING_ENGINE) {
            state = State.ENGINE_READY;
            dispatcher.onStart();
        }
    }

    /**
     * Starts the test once the engine is ready.
     */

    public void start() {
        dispatcher.lock();
        try {
            // Only ENGINE_READY may start a test; a finished suite returns the controller there,
            // so start() can run again for the next test.
            if (state != State.ENGINE_READY) {
                return;
            }
            beginTest();
        } finally {
            dispatcher.unlock();
        }
    }





    private boolean canStartTest() {
        return true;
    }


    /**
     * Clears the previous server selection, tells the suite listener which unit settings hold,
     * signals the app, then moves to TEST_READY and starts the server test.
     */
    private void beginTest() {
        state = State.PREPARING_TEST;
        // From here until beginServerTest picks a server, getCurrentServer returns null.
        serverConfig                                          = null;
        suiteListener.onSpeedUnit(             readSpeedUnit());




        appListener.sendStart();

        if (canStartTest()) {
            markTestReady();
        } else if (state == State.PREPARING_TEST) {
            dispatcher.onCancel();
        }
    }

    private void tryStartTest() {
        if (state == State.PREPARING_TEST && canStartTest()) {
            markTestReady();
        }
    }

    /**
     * Moves to TEST_READY only from PREPARING_TEST, so beginServerTest starts once per transition.
     */
    private void markTestReady() {
        if (state == State.PREPARING_TEST) {
            state = State.TEST_READY;
            beginServerTest();
        }
    }


    // ServerSelector callback support
    private ServerSelector.Callback serverConfigCallback;


    /**
     * Mirrors ensureEnginePrepared for the server list: the callback is registered with the
     * selector once, and it returns false until onServerFound has run.
     */
    private boolean ensureServersLoaded() {
        if (!serverConfigReady && serverConfigCallback == null) {
            serverConfigCallback =  new ServerSelector.Callback() {
                @Override
                public void onServerFound(ServerInfo server) {
                    // The outer instance is named explicitly because the anonymous class has its
                    // own scope; a stale callback ignores the event.
                    if (SpeedTestController.this.serverConfigCallback == this) {
                        dispatcher.lock();
                        try {
                            serverConfigCallback = null;
                            serverConfigReady     =   true;
                            retryPrepare();
                        } finally {
                            dispatcher.unlock();
                        }
                    }
                }

                @Override
                public void onServerError(Exception e) {
                    if (SpeedTestController.this.serverConfigCallback == this) {
                        dispatcher.lock();
                        try {
                            serverConfigCallback = null;
                            TestError prepError   =                    new TestError(
                                    TestPhase.PREPARATION,
                                    ErrorCode.PREPARING_CURRENT_TEST);
                            prepError.setException(e);
                            // A server-list failure ends preparation in ERROR with the same
                            // PREPARING_CURRENT_TEST code as a config failure.
                            failWith(prepError);
                        } finally {
                            dispatcher.unlock();
                        }
                    }
                }
            };
            // The field is set before registration, so a callback fired during setCallback already
            // counts as current.
            serverConfigProvider.setCallback(                serverConfigCallback    );
        }
        return                                                              serverConfigReady;
    }

    private void             beginServerTest() {
        // Each test gets a TestSessionConfig built from the provider's config at this moment, so
        // config changes take effect on the next start().
        engineConfig                                            =             new                TestSessionConfig(
                                                                                                                                configSource.getConfig());

        // Cleared so fetchHostReport can fetch the resolve-host report once for this test.
        reportFetched                                       =         false;

        serverConfig                                          = serverConfigProvider.getSelection();
        // With no selected server, the test fails before any result or engine is created.
        if (!serverConfig.hasServer()) {
            Log.e(LOG_TAG, "No server config");
            failWith(new TestError(TestPhase.PREPARATION, ErrorCode.COULD_NOT_DOWNLOAD_SERVERS));
        } else {
            result                                                    =   new TestResult();

            // The server address is a random UUID per test. It is handed to the engine, the result
            // and the reporter, and fallbackToV2 reuses it, so both engines of one test share it.
            result.setServerAddress(                UUID       .       randomUUID().toString());
            result.setServerId(serverConfig.getServer().getId());
            result.setServerName(serverConfig.getServer().getName());
            result.setServerSponsor(serverConfig.getServer().getSponsor());
            result.setServerUri(serverConfig.getServer().getUri());
            // The results table needs both addresses and the HTTP engine reports none: start from
            // the ones the app knows; the TCP engine's onDeviceInfo replaces them.
            result.setInternalIp(SettingsStore.getCachedLocalAddress(true));
            result.setExternalIp(SettingsStore.getString(context, "MyIp", ""));
            result.setDate(new Date());
            // startEngine runs before resultSink.startTest and reporter.onStart because it sets
            // the result's protocol, which reporter.onStart reads.
            startEngine(         result.getServerAddress(), serverConfig);

            resultSink.startTest(                                         result, engineConfig);
            reporter.onStart(         engineConfig, serverConfig, result.getProtocol(), result.getServerAddress());
            dispatcher.onConfig(                   engineConfig);


            Log.i(LOG_TAG, "Testing to " +                         serverConfig.getServer().getId());

            clockSync.start(          engineConfig.getBgConfig(), serverConfig.getServer());
            // Without a delegate, or when it declines, the engine is advanced at once. When the
            // delegate accepts, the engine waits for a later nextTest() call.
            if (!notifyTestStarting()) {
                nextTest();
            }
        }
    }

    private boolean notifyTestStarting() {
        return listener == null ? false : listener.accepts(this);
    }

    public ServerInfo getCurrentServer() {
        // Returns null both between beginTest and server selection and when the selection has no
        // server.
        return serverConfig != null && serverConfig.hasServer() ? serverConfig.getServer() : null;
    }

    public void updateSpeedUnit() {
        speedUnit                                               =   readSpeedUnit();
    }

    /**
     * Reads the index from settings on every call. A missing setting gives index 0, kbps, and an
     * unknown index also maps to kbps.
     */
    protected                                            SpeedUnit                readSpeedUnit() {
        return                                                              SpeedUnit.fromIndex(
                                                                                                                                SettingsStore.getInt(
                                                                                                                                                                        context, "speedUnitIndex", 0));
    }

    public                        TestResult                             getResult() {
        return                                                      result;
    }

    /**
     * Lets the current engine go on with its next step, if there is an engine.
     */
    public void nextTest() {
        dispatcher.      lock();
        try {
            // Does nothing between tests, since engine is null before startEngine and after
            // releaseEngine.
            if (                  engine ==                               null      ) {
                return;
            }
            engine.nextTest();
        } finally     {
            dispatcher.     unlock();
        }
    }

    /**
     * Finishes a successful run: gathers the last engine data, tears down the engine and clock
     * sync, returns to ENGINE_READY and reports the result to each sink.
     */
    private void onSuiteComplete() {
        Log.                v(LOG_TAG, "onSuiteCompleteSuccess()");



        // Interface info must be read before releaseEngine nulls engine; collectInterfaceInfo
        // would do nothing after it.
        collectInterfaceInfo();
        // The config is kept in a local because the field is cleared before stopTest and the
        // TestSession need it.
        TestSessionConfig sessionConfig    =    engineConfig;
        engineConfig                  =          null;
        releaseEngine();
        clockSync.stop();
        suiteListener.onResult( readSpeedUnit(),        result        );
        // Transition back to ENGINE_READY
        state =                                        State.ENGINE_READY;
        // stopTest and runTest get the finished result. runTest's report and the saved config
        // build the TestSession for the reporter, and observers hear onStop last.
        resultSink.stopTest(      result,        sessionConfig);
        ServerTester.ResultReport serverTestResult    =                         resultSink.runTest(result);
        reporter.onTraceroute(                            new                TestSession(
                                                                                                        resultSink, serverTestResult, sessionConfig));
        dispatcher.            onStop();
    }


    /**
     * engineCallback is cleared first, so any event the cancelled engine still delivers fails
     * EngineCallback's identity check.
     */
    private void releaseEngine() {
        engineCallback              =          null;
        SuiteRunner             engineCopy         =        engine;
        engine                                                =            null;
        if (engineCopy !=     null) {
            // cancel runs only after both fields are cleared, so callbacks triggered by it see no
            // current engine.
            engineCopy.cancel();
        }
    }

    private void  collectInterfaceInfo() {
        // The engine may already have been released
        if (                  engine !=         null) {
                InterfaceInfo info =            engine.getInterfaceInfo();
                // A null InterfaceInfo leaves the public IP unchanged and sends nothing to the
                // reporter.
                if (                info != null) {
                    result.setPublicIp(info.getIp());
                    reporter.onInterface(info);
                }
        }
    }

    private void                                         failWith(
                                                                                                                            TestError error) {
        failAtStage(                                            Stage.None,                                          error);
    }


    private void failAtStage(              Stage s,  TestError error) {
        // Only the first failure acts. Later failures, including a cancel, are ignored until
        // prepare() moves the state out of ERROR.
        if (                                      state != State.ERROR) {
            state = State.ERROR;
            // suiteListener receives the error exactly as passed, before the null and
            // missing-exception repairs below.
            suiteListener.onFailure(          readSpeedUnit(),                        error,  result);
            // Host and interface data are gathered while the engine still exists; releaseEngine
            // follows.
            collectInterfaceInfo();
            fetchHostReport();
            releaseEngine();
               engineConfig =                          null;
            clockSync.stop();

            // Make sure an error with an exception gets reported
            if (    error == null) {
                 DevMetrics.logError(new  Exception("SpeedTestHandler: no error given"));
                // A null error becomes UNKNOWN, with its phase derived from the failing stage;
                // failWith passes Stage.None.
                error =                              new                   TestError(
                                                                                                                                        TestPhase.fromTestType(s),
                                                                                                                                        ErrorCode.UNKNOWN);
                error.setException(new     Exception("No error provided"));
            } else if (error.    getException()           ==                       null ||

                       error.getException() == null) {
                DevMetrics.   logError("TestEngine",          "Error missing exception");
                error.setException(new Exception("Error without exception provided"));
            }
            // The reporter and observers get the repaired error, which has an exception set in
            // both repair branches.
            reporter.onError(                 s, error.getException());
            dispatcher.            onError(                    error               );
        }
    }

    public   SpeedUnit        getSpeedUnit() {
        return                                    speedUnit;
    }

    /**
     * Creates the engine for the selected server: the v3 engine when the server has a TCP host and
     * no fallback is pending, else the v2 engine.
     */
    private void startEngine(           String serverAddress,                ServerSelection server) {
        ServerInfo                                  serverInfo                     =           server.getServer();
        String                                        host = serverInfo.getTcpHost();
        // The flag is consumed here, so only this one engine creation can be forced onto HTTP.
        boolean fallback                                              =                    fallbackPending;
        fallbackPending                                    =           false;

        // The state is reset before the server is recorded, so a previous engine's result-seen
        // flag or protocol cannot affect this engine's fallback decision.
        engineState            .         reset();
        engineState    .        setServerInfo(                        serverInfo);

        final                                       TestResult.Protocol           protocol         ;
        // Example: a server with a TCP host and no pending fallback gets the v3 engine and
        // protocol Tcp. The same server after fallbackToV2, or a server whose getTcpHost() is
        // null, gets v2 and Http.
        if (!      fallback && host           !=              null) {
            engine                                           =            createV3Engine(
                                                                                                                                v3Loader       .        getLoop(),
                                                                                                                                loopProvider,
                                                                                                                                serverAddress,
                                                                                                                                host,
                                                                                                                                engineConfig);
            protocol      =                           TestResult.Protocol.  Tcp;

            Log.d   (LOG_TAG,                                                "v3 engine selected");
        } else         {
            engine =      createV2Engine(
                                                    executor,        serverAddress,
                    serverInfo,
                                engineConfig);
            protocol                              =                         TestResult.Protocol.Http;

            Log.d(LOG_TAG,           "v2 engine selected, fallback="                                 +
                                                                                                                        fallback);
        }

        // engineState needs the protocol for shouldFallback, and result keeps it for the reporter.
        engineState                     .      setProtocol(                   protocol);
        result.              setProtocol(                protocol);

        // Each engine gets a new callback, stored before setListener, so events from an earlier
        // engine's callback fail the identity check.
        engineCallback                      =                          new EngineCallback();
        engine.           setListener(   engineCallback);
    }






    public static class TestCancelledException extends Exception {
        public TestCancelledException(String message) {
            super(message);
        }
    }


    /**
     * Turns a cancel into a TEST_CANCELLED failure at the current stage, carrying the notice in a
     * TestCancelledException. If the controller is already in ERROR, nothing happens.
     */
    public void cancelTest(String notice) {

        dispatcher.    lock();
        try {
            TestError error  =        new  TestError(
                                                                                                                                            TestPhase.UNKNOWN,        ErrorCode.TEST_CANCELLED);

            error.setException(new      TestCancelledException(notice));
            failAtStage(                 stage, error);
        } finally {
            dispatcher.  unlock();
        }
    }

    @Unguarded
    protected TestSessionConfig getEngineConfig() {
        return engineConfig;
    }


    @Unguarded
    protected SuiteRunner.SuiteRunnerListener getEngineCallback() {
        return                                               engineCallback;
    }


    /**
     * Overridable factory for the HTTP runner, fed with the V2 part of the session config and the
     * selected server.
     */
    @Unguarded
    protected SuiteRunner createV2Engine(       ExecutorService executor,                                                                                        String serverAddress,                        ServerInfo selectedServer,                                                                                        TestSessionConfig config) {
        return                                           new DefaultSuiteRunner(
                                                                                                                                executor, serverAddress, config.getV2Config(), selectedServer);
    }


    /**
     * Builds the TCP runner from the task executor, the loader's command loop, the suite config,
     * the server's TCP host and the per-test server address. The parameter named loopProvider
     * holds the JniCommandLoop.
     */
    @Unguarded
    protected SuiteRunner createV3Engine(             JniCommandLoop loopProvider,
                                         TaskExecutor executor,                                                                                                                                                                  String serverAddress,                                                                                                                                                                  String address,                                                                                                                                                                  TestSessionConfig config) {
        return                              SuiteRunner2.createLDURunner(executor,
                                                                                                                     loopProvider,                                config                 .                                getSuiteConfig(                ),
                                                                                                                                address,
                                                                                                                                        serverAddress);
    }

    /**
     * Runs inside onTestFailed under the lock. It drops the TCP engine, has startEngine build the
     * HTTP engine for the same server address, reports the new protocol, and advances the new
     * engine without asking the delegate.
     */
    private void fallbackToV2() {
        releaseEngine();

        fallbackPending                                              =        true;
        startEngine(                 result.getServerAddress(), serverConfig);
        reporter.onMethod(result.getProtocol());
        engine.   nextTest();
    }

    /**
     * Receives events from one engine. Each method first checks that it is still the controller's
     * current callback, so events from a released or replaced engine are dropped, and then takes
     * the lock.
     */
    private class EngineCallback implements SuiteRunner.SuiteRunnerListener {
        @Override
        public             void onTestStarted  (                              Stage stage) {
            if                                                (engineCallback ==     this)                 {
                dispatcher.  lock();
                try {
                    // Recorded so that cancelTest can report the stage that was running.
                    SpeedTestController.this.stage  =        stage;
                    dispatcher.  onStageStart(stage);
                } finally {
                    dispatcher.unlock();
                }
            }
        }

        @Override
        public                    void onTestProgress    (Stage stage,
                                                                                                                                                                                               Reading values)                {
            if                                                                    (engineCallback ==                        this) {
                dispatcher.    lock();
                try {






                    // Any progress disables the TCP-to-HTTP fallback for this engine, and the
                    // first progress of a test fetches the host report.
                    engineState.recordResult(stage, values);
                    fetchHostReport();
                    dispatcher.  onStageResult(stage, values);
                } finally {
                    dispatcher.unlock();
                }
            }
        }

        @Override
        public                                    void onTestCompleted   (        Stage stage, Reading values) {
            if (        engineCallback == this) {
                dispatcher.     lock();
                try {
                    Log.              i(LOG_TAG, "onTestComplete "                       + stage);

                    // Cleared before the values are stored, so a cancel after this point reports
                    // Stage.None.
                    SpeedTestController.this.stage  =                             Stage.None;
                    switch                                                                                             (stage                ) {
                        // A finished latency stage stores latency and jitter and sets the secure
                        // flag.
                        case  Latency:
                            result.setLatency(                                  values.        getLatencyMillis());
                            result.setJitter(                           values.getJitter(                      ));

                            result.setSecure(true);
                            break;
                        case                                                    Download :
                            final      long download =                    values.getBandwidth(                    );
                            // A zero or negative bandwidth leaves the download fields and the
                            // cached flag untouched, while the sample count from packet loss sent
                            // is stored either way.
                            if (           download >                   0) {
                                result.setDownload(download);
                                result.setDownloadSamples(values.    getSamples(            ));
                                result.setDownloadBytes(values.getBytes());
                                result.setCached(true);
                            }
                            result.       setSampleCount(                              values.getPacketLossSent(                )               );
                            break;
                        case Upload:
                            final long upload              =                    values                                                 .                    getBandwidth()                    ;
                            // The complete flag is set only here, after an upload with positive
                            // bandwidth; the failed sample count is stored either way.
                            if (                     upload > 0) {
                                result.setUpload(upload);
                                result                                                                        .            setUploadSamples(values.getSamples(
                                                                                                        ));
                                result.setUploadBytes(values.getBytes());
                                result.                    setComplete(   true);
                            }
                            result.setFailedSampleCount(                                  values.                               getPacketLossReceived());
                            break;
                        default :

                            break;
                    }


                    // Covers stages that finished without any progress event; if the report was
                    // already fetched, this does nothing.
                    fetchHostReport();
                    reporter.onReading(             stage, values);
                    dispatcher.onStageComplete(stage, values);
                    // The delegate decides per stage whether to hold the engine; without a
                    // delegate or on refusal, nextTest() advances right away.
                    if (!notifyStage(stage)) {
                        nextTest();
                    }
                } finally {
                    dispatcher.   unlock();
                }
            }
        }

        @Override
        public void onTestFailed(
                                                                                                                                         Stage stage,
                        TestError error) {
            if (       engineCallback ==               this) {
                dispatcher.lock();
                try {
                    Log.w(LOG_TAG, String.format(                          "Current stage \"%s\" did not succeed.",
                                                                                                                                                                                stage.           toString()));

                    SpeedTestController.this.stage                                          = Stage.None;

                    // Only an early TCP latency failure falls back to HTTP; every other failure
                    // ends the test in ERROR.
                    if (engineState.shouldFallback(error)) {
                        fallbackToV2();
                    } else {
                        failAtStage(stage, error);
                    }
                } finally {
                    dispatcher.    unlock();
                }
            }
        }

        @Override
        public            void onTestNotice (Stage    s,                        String notice) {
            if (engineCallback ==                    this) {
                dispatcher.lock();
                try {
                    // The raw notice becomes the test id even when it does not parse as JSON
                    // below.
                    result.setTestId(notice);
                    handleNotice(notice);
                } finally {
                    dispatcher.unlock();
                }
            }
        }

        @Override
        public            void onDeviceInfo   (Stage    s,                        String addr, DeviceIpInfo                                                                                  deviceInfo) {
            if (engineCallback ==                    this) {
                dispatcher.
                                                                                        lock();
                try {
                    // These replace the addresses seeded from settings in beginServerTest.
                    result.setExternalIp(deviceInfo.getExternalIp());
                    result.setInternalIp(deviceInfo.getInterfaceInfo().getIp());
                    reporter.onDeviceIp(deviceInfo);
                } finally {
                    dispatcher.unlock();
                }
            }
        }

        /**
         * Expects a JSON object with string fields mClockType and mMonotonicType. Malformed input
         * or a missing field is logged and otherwise ignored.
         */
        private void handleNotice(String notice) {
            try {
                JSONObject                                  noticeObj =                                   new JSONObject(
                                                                                                                                            notice);
                String                                              clockType                    =                                                                                noticeObj.getString(
                                                                                                                                                                                                "mClockType");
                String                                              monotonicType                   =                                             noticeObj.getString(
                                                                                                                                                                        "mMonotonicType");
                suiteListener.onClockTypes(                clockType,                                        monotonicType);
            } catch (              JSONException e) {
                DevMetrics.logError(new                    Exception("Invalid suite notice", e));
            }
        }

        @Override
        public                                                                void onSuiteFinished() {
            if (engineCallback ==                          this) {
                dispatcher.lock();
                try {
                    // Success runs through the same lock and identity check as every other engine
                    // event.
                    onSuiteComplete();
                } finally {
                    dispatcher.  unlock();
                }
            }
        }
    }

    /**
     * Per-engine facts for the fallback decision; startEngine resets it before each engine is
     * created.
     */
    private static class EngineState {
        private                                                       TestResult.Protocol            protocol            =       TestResult.Protocol.Http ;
        private ServerInfo serverInfo;
       private       boolean stageResultSeen       =             false;

        // Fall back to v2 only when TCP failed at latency before any result arrived
        boolean shouldFallback(                             TestError   error) {
            // Example: a TCP engine failing with phase LATENCY before any onTestProgress, for a
            // server with a URI, returns true. After the fallback the protocol is Http, so a
            // second failure returns false and goes to failAtStage.
            return   protocol == TestResult.Protocol.Tcp &&
                                                                                                                        error.  getPhase() ==    TestPhase.LATENCY &&
                                                                                                                                        !stageResultSeen &&
                                                                                                                                                                        serverInfo != null &&
                                                                                                                                                                                                serverInfo        .        getUri()                    !=                    null;
        }

        /**
         * Only the fact that a result arrived matters; the stage and reading are not kept.
         */
        void recordResult(Stage s, Reading r) {
            stageResultSeen                                       = true;
        }

        void setProtocol(TestResult.Protocol protocol) {
            this.protocol                                         =         protocol;
        }

        void setServerInfo(ServerInfo serverInfo) {
            this.serverInfo                                                                        =          serverInfo;
        }


        /**
         * Restores Http and clears the result-seen flag, so a fresh engine starts from a neutral
         * state.
         */
        void reset() {
            this.serverInfo                                                         =     null;
            this.protocol                                                                               =            TestResult.Protocol.Http;
            this.stageResultSeen                                                             =        false;
        }
    }

    /**
     * On first use, registers a listener that retries preparation, starts the loader and returns
     * false. It returns true only when the loader is not idle and has a loop; otherwise it returns
     * false without starting the loader again.
     */
    private boolean checkV3Loader() {
        boolean initReady =                     false;
        if                         (         v3Loader.getState() == Request2.            RequestState.Idle) {
            v3Loader                                           .         setListener(                           new Listener<LoaderHolder.LoopRequest>(
                                                                                                                                                                                ) {
                @Override
                public                                   void onEvent(
                                             LoaderHolder.LoopRequest notifier) {
                    dispatcher.lock();
                    try {
                        retryPrepare();
                    }                                        finally {
                        dispatcher.                          unlock();
                    }
                }
            });
            v3Loader.start();
        } else if (                            v3Loader.getLoop() != null) {
            initReady                                               =          true;
        }
        return                                         initReady;
    }



    @Unguarded
    protected State             getState() {
        return                                         state;
    }

    /**
     * The per-stage counterpart of notifyTestStarting: false means the caller advances the engine
     * itself.
     */
    private boolean notifyStage(                  Stage s) {
        return                                          listener ==                                       null          ? false                       :                     listener.acceptsPhase(
                                                                                                                        this,                           s);
    }


    /**
     * Runs at most once per test. The flag is set before the engine and report checks, so an
     * absent engine or a null report is not retried until beginServerTest clears the flag.
     */
    protected void fetchHostReport() {
        if (!reportFetched) {
            reportFetched     =             true;
            if (                engine !=           null) {
                ResolveHostReport report =                      engine.getResolveHostReport();



                if (           report !=             null) {
                    result.setResolveHostReport(report);
                    reporter.                                 onDns(report);
                }
            }
        }

    }


    /**
     * Implements ResultListener by enqueueing each event as a Runnable that calls the same event
     * on the ObserverList. The controller suspends the queue with lock() and resumes it with
     * unlock(), so delivery follows the queue rather than the calling code.
     */
    private static class ObserverDispatcher implements ResultListener {
        private final SuspendableQueue<Runnable> poster = new SuspendableQueue<Runnable>() {
            @Override
            protected void process(Runnable item) {
                runTask(                item);
            }

            // process hands each dequeued Runnable to runTask, which runs it directly.
            protected void runTask(Runnable mTask) {
                mTask.run();
            }
        };

        private final ObserverList observers = new ObserverList();

        public void lock() {
            // Suspending the queue is the only lock here; the controller pairs each call with
            // unlock() in a finally block.
            poster                  .suspend();
        }

        public void unlock() {
            poster.    resume();
        }

        @Override
        public void onStart() {
            poster                          .enqueue(new Runnable() {
                                             @Override
                                             public void run() {
                                                 observers.onStart();
                                             }
                                         });
        }

        @Override
        public void onStop() {
            poster.enqueue(new Runnable() {
                @Override
                public void run() {
                    observers.onStop();
                }
            });
        }

        @Override
        public void onSuiteComplete() {
            poster                         .enqueue(new Runnable() {
                @Override
                public void run() {
                    observers.onSuiteComplete();
                }
            });
        }

        @Override
        public void onCancel() {
            poster.enqueue(new Runnable() {
                @Override
                public void            run() {
                    observers.onCancel();
                }
            });
        }

        @Override
        public void onConfig(                                          final TestSessionConfig                              config) {
            poster.                 enqueue(new Runnable() {
                @Override
                public void           run() {
                    observers.  onConfig(config);
                }
            });
        }

        @Override
        public                   void onError(final TestError             error) {
            poster.    enqueue(new Runnable() {
                @Override
                public                                                                         void run() {
                    observers.onError(                 error);
                }
            });
        }

        @Override
        public void onStageStart(                                           final Stage                  s) {
            poster                                     .enqueue(new Runnable() {
                @Override
                public void                                              run() {
                    observers.onStageStart(          s);
                }
            });
        }

        @Override
        public void              onStageResult(final Stage s,

                                               final Reading         r) {
            poster.enqueue(new Runnable() {
                @Override
                public void             run() {
                    observers.onStageResult(s, r);
                }
            });
        }

        @Override
        public void onStageComplete(final Stage                   s,
                                     final Reading                 r) {
            poster.enqueue(new Runnable() {
                @Override
                public void run() {
                    observers.onStageComplete(   s, r);
                }
            });
        }

        @Override
        public                 void addObserver(StageObserver                              o) {
            // Observer registration bypasses the queue and reaches the ObserverList directly.
            observers.  addListener(o);
        }

        @Override
        public boolean removeObserver(                                 StageObserver                  o) {
            return              observers.removeListener(o);
        }
    }
}
