/*
 * Drives the report upload queue end to end. ReportManager adds reports and resumes uploads, and
 * ReportQueue keeps them through ReportDao in an in-memory SQLite database. ReportQueueProcessor
 * posts batches over OkHttp to a local HttpServer, which decodes each batch with the key from a
 * request header and replies with the guids it accepts, so a test can decide which reports match.
 * The processor's callbacks release semaphores that the test thread waits on. The test's queue and
 * DAO calls are submitted to the same single-thread executor the processor is given, so they are
 * serialized with its work there.
 */
package com.dranenor.speedtestengine.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.dranenor.speedtest.utils.Credentials;
import com.dranenor.speedtest.utils.Digester;
import com.dranenor.speedtestengine.GzipXorCodec;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.ReportDaoHolder;
import com.dranenor.speedtestengine.reporting.dao.Report;
import com.dranenor.speedtestengine.reporting.dao.ReportDao;
import com.dranenor.speedtestengine.reporting.dao.SchemaUpgrades;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The upload queue against a local report endpoint that decodes each batch and answers the guids
 * it received (a guid starting with "lost" is answered as another one).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ReportQueueTest {

    /**
     * Guids in the order the endpoint received them, written from server threads and read by the
     * test thread.
     */
    private final List<String> received = new CopyOnWriteArrayList<>();
    /**
     * One permit per success or failure callback. Cancellations count separately, so waiting for
     * outcomes is not satisfied by a cancel.
     */
    private final Semaphore outcomes = new Semaphore(0);
    private final Semaphore cancels = new Semaphore(0);
    /** While set, the endpoint holds its answer until it counts down. */
    private volatile CountDownLatch hold;
    /**
     * The report settings that both the queue and the processor are built from. Changing them in a
     * test affects both.
     */
    private final NetworkSample config = new NetworkSample();
    private HttpServer server;
    private ReportDao dao;
    private ReportFactory factory;
    private ReportManager manager;
    private ReportQueueProcessor processor;
    // The queue and its uploads run on one thread, as on the app's single executor.
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/reports", exchange -> {
            try {
                answer(exchange);
            } catch (Exception e) {
                // An HttpHandler may only throw IOException, so checked exceptions from decoding
                // or JSON are wrapped.
                throw new IOException(e);
            }
        });
        server.start();
        config.setUrl("http://127.0.0.1:" + server.getAddress().getPort() + "/reports");
        config.setBatchSize(10);
        config.setQueueSize(10);
        // Three attempts is the limit the first test runs into.
        config.setMaxUploadAttempts(3);

        // A null path opens an in-memory database, which starts empty for each test. The tables
        // must exist before the DAO holder uses it.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        SchemaUpgrades.createTables(db);
        ReportDaoHolder holder = new ReportDaoHolder(db);
        dao = holder.getReportDao();
        ReportQueue queue = new ReportQueue(config, holder);
        processor = new ReportQueueProcessor(config, new OkHttpClient(),
                executor, new Digester(new Credentials("1.0", "device")), queue) {
            @Override
            public void onUploadSuccess(List<ReportRecordView> list) {
                // super runs first, so the queue's rows are updated before the waiting test thread
                // is woken.
                super.onUploadSuccess(list);
                outcomes.release();
            }

            @Override
            public void onUploadFailure(List<ReportRecordView> list, Exception error) {
                super.onUploadFailure(list, error);
                outcomes.release();
            }

            @Override
            public void onUploadCancelled(List<ReportRecordView> list) {
                super.onUploadCancelled(list);
                cancels.release();
            }
        };
        factory = new ReportFactory(holder);
        manager = new ReportManager(processor, queue, factory);
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws Exception {
        // The hex-encoded key travels in the header named by BatchReportProcessor.CACHE_ID_HEADER
        // and is the key GzipXorCodec needs to decode the body.
        byte[] key = HexFormat.of().parseHex(exchange.getRequestHeaders().getFirst(String.valueOf(BatchReportProcessor.CACHE_ID_HEADER)));
        JSONArray reports = new JSONArray(new GzipXorCodec().decode(key, new String(exchange.getRequestBody().readAllBytes(), "UTF-8")));
        JSONArray reply = new JSONArray();
        for (int i = 0; i < reports.length(); i++) {
            String guid = reports.getJSONObject(i).getString("guid");
            received.add(guid);
            // A guid starting with "lost" is echoed back as "unknown", so the processor finds no
            // match for it.
            reply.put(new JSONObject().put("guid", guid.startsWith("lost") ? "unknown" : guid));
        }
        // Guids are recorded before waiting, so a test can see that a request arrived while its
        // answer is still held. The 10-second timeout stops a latch that is never counted down
        // from blocking the server indefinitely.
        if (hold != null) {
            hold.await(10, TimeUnit.SECONDS);
        }
        byte[] body = reply.toString().getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void queue(String guid) throws Exception {
        // Waiting on the future makes the report stored before the next step. Failures come back
        // as an ExecutionException.
        executor.submit(() -> add(guid)).get();
    }

    private Void add(String guid) throws Exception {
        JsonReportSink report = factory.createReport(guid, 2);
        // Each report carries the same small payload; only its guid differs.
        report.send(new JSONObject().put("latency", new JSONObject().put("min", 12)));
        manager.addReport(report);
        return null;
    }

    private void upload(int callbacks) throws Exception {
        // Resumes on the executor, then waits up to 10 seconds for the given number of success or
        // failure callbacks.
        executor.submit(() -> manager.resume(ReportFilter.create())).get();
        assertTrue(outcomes.tryAcquire(callbacks, 10, TimeUnit.SECONDS));
    }

    @Test
    public void matchedReportIsDeletedUnmatchedOneRetriedUntilTheAttemptsLimit() throws Exception {
        queue("a");
        queue("lost");

        // One batch: "lost" fails, "a" is deleted, and the next batch retries "lost" at once.
        upload(3);
        // Worked trace: the first request carries "a" and "lost", the second carries "lost" alone.
        // That leaves one row with two attempts counted.
        assertEquals(Arrays.asList("a", "lost", "lost"), received);
        List<Report> rows = executor.submit(() -> dao.loadAll()).get();
        assertEquals(1, rows.size());
        assertEquals("lost", rows.get(0).getGuid());
        assertEquals(1, rows.get(0).getState());
        assertEquals(2, rows.get(0).getAttemptedCount());

        // The third failed attempt reaches the limit of 3 and the report is dropped.
        upload(1);
        // One more request, carrying "lost", makes four guids received. Reaching 3 attempts
        // removes the last row.
        assertEquals(4, received.size());
        assertEquals(0, dao.count());
    }

    @Test
    public void queueIsCulledToItsSizeOldestFirst() throws Exception {
        // The queue limit is lowered to 2 and handed to the manager before any report is added.
        config.setQueueSize(2);
        executor.submit(() -> manager.deliverReport(config)).get();
        for (String guid : Arrays.asList("a", "b", "c")) {
            queue(guid);
            // The pause gives each row a distinct creation time, so the oldest-first order used
            // below is well defined.
            Thread.sleep(5);
        }
        List<Report> rows = executor.submit(() -> dao.queryBuilder().orderAsc(ReportDao.Properties.createdDateProperty).list()).get();
        // Three reports go in and two stay: "a", the oldest, was culled.
        assertEquals(2, rows.size());
        assertEquals("b", rows.get(0).getGuid());
        assertEquals("c", rows.get(1).getGuid());
    }

    @Test
    public void aCancelledBatchIsReleasedAndTheNextBatchRunsOn() throws Exception {
        // The latch is set before queueing, so the first request blocks in the handler after its
        // guid is recorded.
        hold = new CountDownLatch(1);
        queue("a");
        executor.submit(() -> manager.resume(ReportFilter.create())).get();
        // Waits until "a" has reached the endpoint, meaning its upload is in flight.
        for (long end = System.currentTimeMillis() + 10000; received.isEmpty() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }

        // Cancelled while "a" is on its way; a new batch starts before the cancelled one reports.
        executor.submit(() -> {
            manager.cancel();
            add("b");
            manager.resume(ReportFilter.create());
            return null;
        }).get();
        assertTrue(cancels.tryAcquire(10, TimeUnit.SECONDS));
        // currentUpload is read on the executor. Non-null means the new batch is underway.
        assertNotNull(executor.submit(() -> processor.currentUpload).get());

        // "b" is delivered, then "a", which the cancel released without counting an attempt.
        hold.countDown();
        assertTrue(outcomes.tryAcquire(2, 10, TimeUnit.SECONDS));
        assertEquals(Arrays.asList("a", "b", "a"), received);
        assertEquals(0, dao.count());
    }
}
