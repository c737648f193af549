/*
 * Checks two rules the engine's readings depend on. First, LatencyStats must report the smallest
 * ping as latency and the mean absolute step between consecutive pings as jitter. Second, a
 * DownloadTask whose first connection fails must report an error before any finished reading. The
 * download check runs a local JDK HttpServer, records the listener callbacks in order and polls
 * while draining Robolectric's main looper, so the order of error and reading can be asserted.
 */
package com.dranenor.speedtestengine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dranenor.error.TestError;
import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.tasks.DownloadTask;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Rules the engine's readings rest on. */
@RunWith(RobolectricTestRunner.class)
public class EngineRulesTest {

    @Test
    public void latencyIsTheMinimumAndJitterTheMeanStepOfThePings() {
        LatencyStats stats = new LatencyStats(Stage.Latency);
        // Worked example: pings 10, 14, 11 give a minimum of 10 and steps of 4 and 3, whose mean
        // is 3.5. The zero tolerance asks for that exact float.
        for (int ms : new int[]{10, 14, 11}) stats.addValue(ms);
        assertEquals(10, stats.getMin());
        assertEquals(3.5f, stats.getJitter(), 0f);
    }

    @Test
    public void aDownloadWithOneFailedConnectionReportsTheError() throws Exception {
        // The first connection gets a 404, the second its bytes.
        AtomicInteger requests = new AtomicInteger();
        // Port 0 lets the OS choose a free port, read back later through getAddress(). A backlog
        // of 0 uses the system default.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = new byte[100000];
            // getAndIncrement makes only the very first request get 404. Every response still
            // declares and writes the full 100000-byte body.
            exchange.sendResponseHeaders(requests.getAndIncrement() == 0 ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The callbacks may arrive on another thread while the test thread reads the list, so the
        // list is a copy-on-write one.
        List<Object> outcome = new CopyOnWriteArrayList<>();
        EngineListener listener = new EngineListener() {
            @Override public void onError(TestError error) { outcome.add(error); }
            @Override public void onStarted() {}
            @Override public void onReading(Reading reading) {}
            @Override public void onReadingDone(Reading reading) { outcome.add(reading); }
            @Override public void onStatus(String msg) {}
        };
        FlaggedSuiteConfig config = new FlaggedSuiteConfig();
        // The per-connection byte cap equals the server's body size, so the successful connection
        // can finish by byte count well within the 10-second limit.
        config.setDownloadMaxBytesPerConnection(100000);
        config.setDownloadMaxDurationSeconds(10);
        // One thread: the failed connection ends before the second one starts.
        new DownloadTask(Executors.newSingleThreadExecutor(), new HandlerTaskExecutor(SpeedTestApplication.getHandler()),
                config, listener, 2).start(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/"));
        // Polls for up to 10 seconds until the first callback lands. Each pass drains the paused
        // main looper so work posted through the handler executor is run.
        for (long end = System.currentTimeMillis() + 10000; outcome.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        server.stop(0);
        // Two requests show that the 404 did not stop the second connection from being made.
        assertEquals(2, requests.get());
        // The outcome list goes into the failure message so a reading that came first is visible.
        assertTrue(outcome.toString(), outcome.get(0) instanceof TestError);
    }
}
