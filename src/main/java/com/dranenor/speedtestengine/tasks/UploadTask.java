/*
 * Runs the upload phase of a throughput test. The task creates one UploadWorker per connection.
 * Each worker opens a raw socket, sends back-to-back HTTP POST requests of a fixed body size, and
 * feeds running byte counts and progress into its own ThroughputAverager. createMeter picks the
 * meter that combines worker results, legacy or throughput, as the config says. All workers write
 * errors into the enclosing task, and runUpload turns that shared error into clearFailure or fail
 * once the upload loop ends. A worker stops when its byte budget is sent, when its time window
 * elapses, or when it is cancelled or finished.
 */
package com.dranenor.speedtestengine.tasks;

import android.os.SystemClock;

import com.dranenor.error.ErrorCode;
import com.dranenor.error.TestError;
import com.dranenor.error.TestPhase;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.suite.FlaggedSuiteConfig;
import com.dranenor.speedtestengine.EngineListener;
import com.dranenor.speedtestengine.NetworkLocationManager;
import com.dranenor.speedtestengine.SampleAverager;
import com.dranenor.speedtestengine.Stage;
import com.dranenor.speedtestengine.ThroughputAverager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.util.Locale;
import java.util.concurrent.ExecutorService;

public class UploadTask extends TransferTask {

    /**
     * Phase tag put on every TestError this class creates, whatever the failure.
     */
    protected static final TestPhase uploadError = TestPhase.UPLOAD;
    /**
     * Shared by the task and all its workers. Each worker's constructor overwrites it with the
     * debug flag, so the last worker built decides whether verbose logs are written.
     */
    private boolean logEnabled = true;

    public UploadTask(ExecutorService executor, TaskExecutor taskExecutor, FlaggedSuiteConfig config, EngineListener engineListener, int connectionCount) {
        super(executor, taskExecutor, config, engineListener, connectionCount);
    }
    
    @Override
    protected TransferWorker createWorker(int connectionId) {
        // Each worker gets its own averager tagged for the upload stage. runUpload reads it back
        // through getResult and returns it.
        ThroughputAverager sampleAverager = new ThroughputAverager(Stage.Upload);
        return new UploadWorker(getExecutor(), getConfig(), connectionId, sampleAverager);
    }

    /**
     * Returns the per-connection upload byte budget from the config, not a worker count.
     * uploadData uses it as the stop limit of its outer loop, and computeProgress uses it as the
     * denominator of the byte-based progress.
     */
    public int startWorkers() {
        return getConfig().getUploadMaxBytesPerConnection();
    }

    /**
     * Body size of one POST in bytes, including the "test=" prefix that is sent with the header.
     * buildHeader puts the same number into Content-Length, so the body loop must send exactly
     * this many bytes per request.
     */
    protected int getChunkSize() {
        return 2000000;
    }

    @Override
    protected TransferMeter createMeter(FlaggedSuiteConfig config) {
        // The legacy meter is sized only by the connection count. The throughput meter also needs
        // the byte budget, the maximum upload duration and the clock choice.
        if (config.isUseLegacyAlgorithm()) {
            return new LegacyTransferMeter(Stage.Upload, connectionCount);
        } else {
            return new ThroughputMeter(startWorkers(), config.getUploadMaxDurationSeconds(), connectionCount, config.isUseMonotonicClock());
        }
    }

    //  ASYNC TASK... WORKERS THAT DO THE WORK!
    protected class UploadWorker extends TransferWorker {

        /**
         * Time window in milliseconds after which computeProgress marks the worker finished. The
         * constructor replaces this default with the task's timeout.
         */
        private int windowMillis = 10000;
        /**
         * Connection id, used to tell workers apart in log lines.
         */
        private int threadId = -1;
        /**
         * The socket, outputStream and reader belong to one connection. uploadData replaces all
         * three together whenever isConnected reports false.
         */
        private Socket socket = null;
        private OutputStream outputStream = null;
        private BufferedReader reader = null;
        /**
         * Set by resetConnection once the current socket has been closed. isConnected relies on it
         * because Socket.isConnected stays true after close. uploadData clears it only after a new
         * socket is opened.
         */
        private boolean socketReset = false;

        @Override
        public SampleAverager runInBackground(URL... urls) {
            return runUpload(urls);
        }

        public UploadWorker(ExecutorService executor, FlaggedSuiteConfig config, int connectionId, ThroughputAverager sampleAverager) {
            super(executor, config, connectionId, sampleAverager);
            threadId = connectionId;
            // Writes the enclosing task's field, so it affects logging for every worker of this
            // task.
            logEnabled = NetworkLocationManager.getInstance().isDebug();
            windowMillis = UploadTask.this.getTimeoutMs();
        }

        public SampleAverager runUpload(URL... urls) {
            // The averager created in createWorker. The same object is filled by uploadData and
            // returned at the end.
            ThroughputAverager sampleAverager = (ThroughputAverager) getResult();         // obtain the sample averager from superclass.
            // Only the first URL is used. An empty array throws here, before the try block.
            URL targetURL = urls[0];
            URL testURL;
            // When the config is enabled, the URL is passed through appendTimestamp. Otherwise the
            // given URL is used unchanged.
            if (UploadTask.this.getConfig().isEnabled()){
                testURL = appendTimestamp(targetURL);
            } else {
                testURL = targetURL;
            }
            try {
                // The error lives on the enclosing task, so every worker of this task shares it;
                // it is not reset here, so an earlier failure is kept for the check below.
                setStartTime(SystemClock.uptimeMillis());   // mark the start time.
                uploadData(testURL, sampleAverager);
                // Closes the socket after a normal run too, since the keep-alive path in
                // uploadData can leave it open. resetConnection does nothing if the socket is
                // already reset.
                resetConnection();
            } catch (Exception e) {
                NetworkLocationManager.getInstance().getDelegates().error("UploadTestTask", e.getMessage());
                TestError testError = new TestError(uploadError, ErrorCode.TEST_RUN);
                testError.setException(e);
                UploadTask.this.setError(testError);
            }

            // Success is judged from the shared task error, not from this worker alone. An error
            // recorded by any worker of the task disables this averager and fails the task.
            if (TestError.DEFAULT.matches(UploadTask.this.getError())) {
                sampleAverager.setEnabled(true);
                UploadTask.this.clearFailure();
            } else {
                sampleAverager.setEnabled(false);
                UploadTask.this.fail(UploadTask.this.getError());
            }
            // Set only after the averager's enabled flag and the task's failure state have been
            // decided.
            setFinished(true);            // mark the stage as finished.
            return sampleAverager;                       // return the sample averager.
        }


        /**
         * Sends requests until the byte budget, cancellation or the time window stops it. Each
         * request is a header, then a chunkSize body, then the server's response, and the worker
         * reconnects whenever the server does not keep the connection alive. Failures are stored
         * on the task rather than thrown, and responseString carries any headers read so far into
         * the error.
         */
        protected  void uploadData(URL url, ThroughputAverager sampleAverager) {

            // last (or partially read) response header, attached to reported errors
            String responseString = null;
            try {
                // Per-connection byte limit; it is checked only between requests, not inside one.
                int uploadTotalBytes = startWorkers();
                int chunkSize = getChunkSize();
                int totalUploadedCount = 0;
                int windowUploadedCount = 0;
                String host = url.getHost();
                int port = url.getPort();
                // URL.getPort returns -1 when the URL has no explicit port, so the HTTP default of
                // 80 is used.
                if (port < 0) {
                    port = 80;
                }

                String path = url.getPath();


                // The header already ends with the body prefix "test=", so writing it also starts
                // the body.
                String headerString = buildHeader(url, chunkSize, path);

                if (logEnabled) NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", "Upload header:\n" + headerString);

                // Encoded once and resent unchanged for every request on every connection this
                // worker opens.
                byte[] headerBytes      = headerString.getBytes("UTF8");
                // Fixed ASCII payload, encoded once. Each write sends either all of it or a
                // leading part of it.
                byte[] uploadBytes      = "abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789abcdefghijklmnopqrstuvwxyz0123456789".getBytes("UTF8");
                int uploadBytesLength   = uploadBytes.length;
                int uploadedPerIteration;

                long nowClock;
                // same clock as nowClock below
                long startClock = SystemClock.elapsedRealtime();
                long lastReportedClock = startClock;

                sampleAverager.reset();
                sampleAverager.reset2();


                publishProgress2();                       // send initial progress update to get GUI updated.
                // Bytes written during the first 100 ms, subtracted from every value passed to
                // addValue. It is reset whenever a new socket is opened.
                int logSkippedBytes = 0;
                // Each pass sends one full request. Because the budget is checked only here, a
                // 3,000,000-byte budget with 2,000,000-byte chunks still lets the second request
                // finish, so the total reaches 4,000,000. A 20,000,000-byte budget gives exactly
                // ten requests, unless the time window ends first.
                while (     !isCancelled()                                              // allow use to cancel the test while running.
                            && !isFinished()                                                 // allow use to cancel the test while running.
                            && totalUploadedCount < uploadTotalBytes ) {                // total uploads less than total byte count.

                    if (!isConnected()) {
                        logSkippedBytes = 0;
                        // resetConnection must run before socketReset is cleared. It only closes
                        // while the flag is false, and clearing the flag afterwards marks the new
                        // socket as live for isConnected.
                        resetConnection();
                        socketReset = false;
                        socket = new Socket(host, port);            // Open a socket onto the Web Server
                        // Must run after the socket exists and before its streams are taken, since
                        // it reads and sets the socket's send buffer size.
                        configureSendBuffer();
                        outputStream = socket.getOutputStream();
                        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                    }

                    if (!isConnected()) // socket closed while sending out test data
                        break;

                    NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", threadId + " Sending new request header");
                    outputStream.write(headerBytes, 0, headerBytes.length); // send the header.
                    outputStream.flush();
                    // "test=" is counted as 5 bytes in all three counters. The loop below
                    // therefore sends chunkSize minus 5 payload bytes, and the body matches
                    // Content-Length.
                    uploadedPerIteration      = "test=".length();
                    totalUploadedCount       += "test=".length();
                    windowUploadedCount      += "test=".length();

                    while (     !isCancelled()                                              // allow use to cancel the test while running.
                                && !isFinished()                                                 // allow use to cancel the test while running.
                                && uploadedPerIteration < chunkSize                           // upload less than the chunk size limit in single upload.
                                && isConnected() ) {

                        // With chunkSize 2,000,000 and 5 bytes already counted, each write sends
                        // the whole payload buffer until fewer bytes than its length remain. The
                        // last write sends just the remainder, so uploadedPerIteration lands
                        // exactly on chunkSize.
                        int bytesToWrite = Math.min(chunkSize - uploadedPerIteration, uploadBytesLength);
                        outputStream.write(uploadBytes,0, bytesToWrite); // Send over the socket
                        outputStream.flush();

                        nowClock = SystemClock.elapsedRealtime();
                        uploadedPerIteration        += bytesToWrite;
                        totalUploadedCount          += bytesToWrite;
                        windowUploadedCount         += bytesToWrite;

                        // startClock is set once per uploadData call, so only the first 100 ms of
                        // the worker's whole run are skipped, not the first 100 ms of each
                        // connection.
                        if ((nowClock - startClock) < 100) {
                            // ignore the first sub 100ms of data uploaded to smooth out spikes.
                            logSkippedBytes += bytesToWrite;
                        } else if (nowClock > (lastReportedClock + 30)) {
                            // Reports at most once per 30 ms. The byte total minus skipped bytes
                            // goes to addValue, and the progress fraction goes to addSample.
                            // computeProgress can also mark the worker finished, which ends both
                            // loops after this write.
                            float progress = computeProgress(totalUploadedCount);
                            sampleAverager.addValue(totalUploadedCount - logSkippedBytes);       // final running post data point.
                            sampleAverager.addSample(progress);                      // final running post data point.
                            if (logEnabled) {
                                // windowUploadedCount equals the total only until the first
                                // report, because the window is reset at every report. So the
                                // skipped-byte line is logged once.
                                if (windowUploadedCount == totalUploadedCount) NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", threadId + " " + logSkippedBytes + " " + "SKIPPED");
                                NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", threadId + " " + totalUploadedCount + " " + windowUploadedCount + "  " + (nowClock - lastReportedClock));
                            }

                            // The window restarts here, so each logged window value is the bytes
                            // sent since the previous report.
                            windowUploadedCount = 0;
                            lastReportedClock = nowClock;

                            publishProgress2();                       // final post data point.
                        }
                    }

                    // The response is read only when the full body went out. If the body loop
                    // stopped early through cancel, finish or a lost connection, the request is
                    // left incomplete and the outer loop re-checks its conditions, reconnecting if
                    // needed.
                    if (uploadedPerIteration == chunkSize) {
                        // Reset per response, so an error message carries only the headers of the
                        // latest response.
                        responseString = "";

                        // The connection is closed after each response unless the server sends a
                        // keep-alive header.
                        boolean closeAfterResponse = true;
                        int contentLength = 0;
                        boolean isChunked = false;
                        String readLine;
                        // Header lines are read up to the first blank line. End of stream also
                        // ends the loop, leaving whatever was read.
                        while ((readLine = reader.readLine()) != null) {
                            responseString += readLine + "\n";

                            //No header only line breaks
                            if (readLine.trim().length() == 0)
                                break;

                            // The match needs the lowercase form with exactly one space after the
                            // colon. An unparseable value is ignored, and contentLength keeps its
                            // previous value.
                            if(readLine.toLowerCase().startsWith("content-length: ")) {
                                try {
                                    String len = readLine.substring("content-length: ".length()).trim();
                                    contentLength = Integer.parseInt(len);
                                } catch (NumberFormatException nfe) {
                                }
                            }
                            if(readLine.toLowerCase().trim().equals("transfer-encoding: chunked")) {
                                isChunked = true;
                            }
                            if(readLine.toLowerCase().trim().equals("connection: keep-alive")) {
                                closeAfterResponse = false;
                            }
                            if (logEnabled) NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", "HTTP Response: "+readLine);
                        }
                        // A positive Content-Length takes precedence over chunked encoding. If
                        // neither applies, no body is read.
                        if (contentLength > 0) {
                            String responseBody = readBody(contentLength);
                            if (logEnabled) {
                                NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", "HTTP Response Body is "+contentLength+" bytes");
                                NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", "HTTP Response: " + String.valueOf(responseBody));
                            }
                        } else if(isChunked) {
                            StringBuffer body = new StringBuffer();
                            // len starts from contentLength. A size line that does not parse as
                            // plain hex keeps the previous len, so a line like "1a;x" reuses the
                            // last size.
                            int len = contentLength;
                            while((readLine = reader.readLine()) != null) {
                                try {
                                    len = Integer.parseInt(readLine.trim(), 16);
                                } catch(NumberFormatException nfe) {

                                }
                                // A negative size, whether parsed or carried over, aborts with
                                // IOException. The IO handler below records it as TEST_RUN_IO
                                // unless the socket was already reset.
                                if (len < 0) {
                                    throw new IOException("Invalid chunk size: " + len);
                                }
                                // A size line "1f4" reads 500 characters, then readLine drops the
                                // line break after the chunk data. The "0" line ends the loop
                                // after consuming the line that follows it.
                                body.append(readBody(len));
                                reader.readLine(); //Clear remaining \r\n
                                if(len == 0)
                                    break;
                            }
                            if (logEnabled) {
                                NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", "HTTP Response Body is chunked");
                                NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", "HTTP Response: " + String.valueOf(body));
                            }
                        }

                        // Without keep-alive, the socket is closed here and the next outer pass
                        // opens a new one.
                        if (closeAfterResponse) {
                            resetConnection();
                        }
                    }
                }

            } catch (IOException ioe) {
                //Socket timeouts or the connection terminated
                String ioErrString = String.format("Upload test IO failed: %s  threadId=%d", socketReset ? "reset" : "not-reset", threadId);
                NetworkLocationManager.getInstance().getDelegates().errorWithCause("UploadTestTask", ioErrString, ioe);
                // IO failures on a socket this worker already closed through resetConnection are
                // logged but not recorded. Otherwise the error carries the partial response
                // headers, if any were read.
                if (!socketReset) {
                    TestError testError = new TestError(uploadError, ErrorCode.TEST_RUN_IO);
                    testError.setException(ioe);
                    if (responseString != null) {
                        testError.setMessage(responseString);
                    }
                    UploadTask.this.setError(testError);
                }
                // Closing here turns the later resetConnection call in runUpload into a no-op.
                resetConnection();
            } catch (Exception e) {
                String errStr = String.format("Upload test failed: %s  threadId=%d", socketReset ? "reset" : "not-reset", threadId);
                NetworkLocationManager.getInstance().getDelegates().errorWithCause("UploadTestTask", errStr, e);
                // Any other exception is recorded as TEST_RUN regardless of socketReset. The
                // socket is left for runUpload's resetConnection to close.
                TestError testError = new TestError(uploadError, ErrorCode.TEST_RUN);
                testError.setException(e);
                if (responseString != null) {
                    testError.setMessage(responseString);
                }
                UploadTask.this.setError(testError);
            }
        }

        /**
         * Reads up to length characters. The first read blocks, but later reads happen only while
         * reader.ready(), so the result can be shorter than length when the rest has not arrived.
         * Leftover data then stays in the reader for the next readLine. For length 20,000 the
         * buffer is 8,192, and reads take up to 8,192, 8,192 and 3,616. Length 0 returns an empty
         * string. Counts are decoded characters from InputStreamReader, not raw bytes.
         */
        private String readBody(int length) throws IOException {
            StringBuilder body = new StringBuilder();
            char[] buffer = new char[Math.min(length, 8192)];
            int remaining = length;
            boolean first = true;
            while (remaining > 0 && (first || reader.ready())) {
                first = false;
                int read = reader.read(buffer, 0, Math.min(remaining, buffer.length));
                if (read < 0) {
                    break;
                }
                body.append(buffer, 0, read);
                remaining -= read;
            }
            return body.toString();
        }

        /**
         * Builds the request head with the body prefix "test=" after the blank line. For port 8080
         * and path "/upload" it gives "POST /upload HTTP/1.1", a Host line ending in ":8080" and
         * Content-Length 2000000. Locale.US keeps the digits ASCII.
         */
        private String buildHeader(URL called, int uploadLength, String path) {
            String headerString =
                    "POST %s HTTP/1.1\r\n" +
                            "Host: %s%s\r\n" +
                            "User-Agent: AndroidSpeedtest\r\n" +
                            "Content-Length: %d\r\n" +
                            "Content-Type: application/x-www-form-urlencoded\r\n\r\ntest=";

            // The port suffix is left out for port 80 and for -1, which URL.getPort returns when
            // no port is given.
            return String.format(Locale.US, headerString, path, called.getHost(), (called.getPort() == 80 || called.getPort() == -1) ? "" : String.format(Locale.US, ":%d", called.getPort()), uploadLength);
        }


        /**
         * A value other than -1 from getLastNetworkType is used directly as the send buffer size.
         * Otherwise the current size is doubled and capped at 409,600: 65,536 becomes 131,072, and
         * 262,144 becomes 409,600. setSendBufferSize is only a hint to the platform.
         */
        private void configureSendBuffer() throws SocketException {
            int maxBufferSize = 409600;
            int size = NetworkLocationManager.getInstance().getLastNetworkType();
            if (size != -1) {
                socket.setSendBufferSize(size);
                if (logEnabled) NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", "using calculate send buffer size"+size);
                return;
            }

            int oldBufferSize = socket.getSendBufferSize();
            int newBufferSize = Math.min(maxBufferSize, oldBufferSize * 2); // Can't really control buffering but, we can try.

            socket.setSendBufferSize(newBufferSize);

            if (logEnabled) NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", "old buffer size: " + oldBufferSize + "  new buffer size: " + newBufferSize);
        }

        private boolean isConnected() {
            // False once resetConnection has run or before any socket exists. Only then does it
            // defer to Socket.isConnected, which alone would not report a close.
            return !socketReset && socket != null ? socket.isConnected() : false;
        }

        /**
         * Runs at most once per socket, guarded by socketReset. The flag is set before closing, so
         * isConnected turns false even if a close throws; such exceptions are swallowed.
         */
        private void resetConnection() {
            try {
                if (!socketReset) {
                    if (logEnabled) NetworkLocationManager.getInstance().getDelegates().verbose("UploadTestTask", "resetSocketAndStreams");
                    socketReset = true;
                    if (outputStream != null) {
                        outputStream.close();
                    }
                    if (reader != null) {
                        reader.close();
                    }
                    if (socket != null && !socket.isClosed()) {
                        socket.close();
                        socket = null;
                    }
                }
            } catch (Exception e) {
                //do nothing.
            }
        }

        /**
         * Returns the larger of byte progress and time progress. 5,000,000 of a 20,000,000 budget
         * gives 0.25, and 4,000 ms of a 10,000 ms window gives 0.4, so 0.4 is returned. Once time
         * progress reaches 1.0 the worker is marked finished. Byte progress alone never finishes
         * it, and it can exceed 1.0 when the last request overshoots the budget.
         */
        protected float computeProgress(int iterationBytes) {
            double overallProgress =  (double)iterationBytes / (double) startWorkers();
            double timeProgress = (double) ((int) (SystemClock.uptimeMillis() - getStartTime())) / windowMillis;
            if (timeProgress >= 1.0) {
                setFinished(true);
            }
            return (float) Math.max(overallProgress, timeProgress);
        }

        //  BASIC TASK COMMUNICATION PARTS.
        @Override
        protected String getTag() {
            // Same tag as used in this worker's log calls.
            return "UploadTestTask";
        }

    }

}
