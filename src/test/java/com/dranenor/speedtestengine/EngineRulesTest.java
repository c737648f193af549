package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.dranenor.error.TestError;
import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.framework.Listener;
import com.dranenor.speedtest.app.ConfigRepository;
import com.dranenor.speedtest.app.Loader;
import com.dranenor.speedtest.app.LoaderHolder;
import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.traceroute.TraceRoute;
import com.dranenor.speedtest.utils.RealtimeClock;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AppsFlyerSettings;
import com.dranenor.speedtestengine.config.TestSessionConfig;
import com.dranenor.speedtestengine.server.TraceRouteReport;
import com.dranenor.speedtestengine.tasks.LatencyPingTask;
import com.dranenor.standin.StandInServer;

import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Rules the engine rests on: config fetch, latency pings, server choice, traceroute set-up. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void configFetchReadsTheServerListAndFailsWithoutServers() throws Exception {
        server = new StandInServer(0);
        SettingsStore.putString(app, "baseUrlOverride:String", server.baseUrl());
        NetworkLocationManager.getInstance().init(app);

        RetrieveCallback withServers = fetchConfig();
        assertTrue(withServers.isSucceeded());
        assertEquals(2, SpeedTestDatabase.getServers().size());
        assertEquals(server.baseUrl() + "/s1/upload.php", SpeedTestDatabase.getServers().get(0).getUri());
        assertNull(SpeedTestDatabase.getServers().get(0).getTcpHost());
        TestSessionConfig config = NetworkLocationManager.getInstance().getConfig();
        assertEquals(2, config.getV2Config().getDownloadMaxDurationSeconds());
        assertEquals(Arrays.asList("localhost"), config.getBgConfig().getHosts());

        server.withServers = false;
        ServerListRetriever[] retriever = new ServerListRetriever[1];
        RetrieveCallback noServers = fetchConfig(retriever);
        assertFalse(noServers.isSucceeded());
        assertEquals("No test endpoints provided", retriever[0].getError().getMessage());
    }

    private RetrieveCallback fetchConfig(ServerListRetriever... out) throws InterruptedException {
        ServerListRetriever retriever = new ServerListRetriever(app, Executors.newSingleThreadExecutor(),
                new DefaultSettings(), NetworkLocationManager.getInstance(), new ConfigRepository(new HandlerTaskExecutor()));
        RetrieveCallback callback = new RetrieveCallback();
        retriever.setCallback(callback);
        retriever.start();
        if (out.length > 0) out[0] = retriever;
        await(() -> callback.isSucceeded() != null);
        return callback;
    }

    @Test
    public void latencyIsTheMinimumAndJitterTheMeanStepOfThePings() throws Exception {
        LatencyStats stats = new LatencyStats(Stage.Latency);
        for (int ms : new int[]{10, 14, 11}) stats.addValue(ms);
        assertEquals(10, stats.getMin());
        assertEquals(3.5f, stats.getJitter(), 0f);

        server = new StandInServer(0);
        final List<Reading> progress = new ArrayList<>();
        final Reading[] done = new Reading[1];
        LatencyPingTask task = new LatencyPingTask(Executors.newSingleThreadExecutor(), new FlaggedSuiteConfig(), new EngineListener() {
            public void onError(TestError error) { }
            public void onStarted() { }
            public void onReading(Reading reading) { progress.add(reading); }
            public void onReadingDone(Reading reading) { done[0] = reading; }
            public void onStatus(String msg) { }
        });
        task.setSampleCount(5);
        task.start(new URL(server.baseUrl() + "/s1/latency.txt"));
        await(() -> done[0] != null);
        assertEquals(5, server.latencyRequests.get());
        assertTrue(done[0].getLatencyMillis() > 0);
        assertTrue(done[0].getJitter() >= 0);
        for (Reading r : progress) assertTrue(r.getLatencyMillis() >= done[0].getLatencyMillis());
    }

    @Test
    public void theServerWithTheLowestLatencyLessItsRankIsChosen() {
        ServerInfo near = server(1, false, 0), ranked = server(2, true, 20), failing = server(3, false, 0);
        final ServerInfo[] found = new ServerInfo[1];
        ServerSelector2 search = new ServerSelector2(null, null, TestSessionConfig.createDefault(), Arrays.asList(near, ranked, failing)) {
            @Override
            protected LatencyChecker createPingTest(final ServerInfo s) {
                return new LatencyChecker() {
                    Listener listener;
                    public void setListener(Listener l) { listener = l; }
                    public void start(ServerInfo server) {
                        if (s.getId() == 3) listener.onError(new Exception("unreachable"));
                        else listener.onSuccess(Reading.createLatency(1f, s.getId() == 1 ? 40 : 50));
                    }
                };
            }
        };
        search.setListener(new ServerSearch.SearchListener() {
            public void onFound(ServerInfo s) { found[0] = s; }
            public void onFailure() { }
        });
        search.start();
        assertSame(ranked, found[0]);
        assertEquals(3, search.getResults().size());
    }

    private static ServerInfo server(long id, boolean reachable, int rank) {
        ServerInfo s = new ServerInfo();
        s.setId(id);
        s.setReachable(reachable);
        s.setRank(rank);
        return s;
    }

    @Test
    public void traceRouteGetsAHopCountNotTheTimeout() {
        SettingsStore.setAppContext(app);
        LoaderHolder holder = new LoaderHolder(new Loader() {
            public boolean isReady() { return true; }
            public void whenReady(Listener<Loader> l) { l.onEvent(this); }
            public void start() { }
        });
        final int[] hops = new int[1];
        TraceRouteManager manager = new TraceRouteManager(new LoaderHolder.LoopRequest(holder),
                new TraceRouteReport(RealtimeClock.getInstance()), new AnalyticsTracker(new AppsFlyerSettings(app)), new DefaultSettings()) {
            @Override
            protected TraceRoute createTraceRoute(JniCommandLoop loop, String host, int numHops, int pingCount) {
                hops[0] = numHops;
                return super.createTraceRoute(loop, host, numHops, pingCount);
            }
        };
        TraceRouteOptions options = new TraceRouteOptions();
        options.setEnabled(true);
        ServerInfo target = new ServerInfo();
        target.setUri("http://127.0.0.1/upload.php");
        manager.start(options, target);
        assertEquals(60000, options.getTimeoutMillis());
        assertEquals(30, hops[0]);
        manager.stop();
    }

    /** Runs the main looper in step with real time until done, for at most 20 s. */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
