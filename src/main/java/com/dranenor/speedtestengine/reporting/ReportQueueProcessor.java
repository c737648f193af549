/*
 * Drives uploads of queued reports one batch at a time: it loads up to batchSize pending records
 * allowed by the current filter, hands them to a BatchReportProcessor and reacts to its callbacks.
 * Success deletes the batch and immediately loads the next one, failure records an attempt on each
 * record, and cancellation releases the records back to the queue. currentUpload acts as the guard
 * that keeps a second batch from starting, while the running and cancelled flags decide whether
 * new batches start and how a failure callback is treated.
 */
package com.dranenor.speedtestengine.reporting;

import android.util.Log;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtest.utils.Digester;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;
import com.dranenor.speedtestengine.GzipXorCodec;
import com.dranenor.speedtestengine.NetworkSample;

import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * ReportQueueProcessor loads pending reports from the queue, uploads them in
 * batches and updates the queue with the outcome.
 */
public class ReportQueueProcessor
        implements
        BatchReportProcessor.BatchUploadListener {

    private final okhttp3.OkHttpClient httpClient;
    private final ExecutorService executor;
    private final Digester connectivity;
    private final ReportQueue queue;
    private int batchSize;
    private String uploadUrl;
    /**
     * Set by onFilterChanged and cleared by stop; stop does not end a batch already in progress.
     */
    private boolean running = false;
    /**
     * Set by cancel so that a failure arriving from the cancelled batch is handled as a
     * cancellation, not as a failed attempt.
     */
    private boolean cancelled = false;
    @Unguarded BatchReportProcessor currentUpload;
    private ReportFilter filter;


    public ReportQueueProcessor(NetworkSample reportConfig,
                                okhttp3.OkHttpClient httpClient,
                                ExecutorService executor,
                                Digester connectivity,
                                ReportQueue queue) {
        this.httpClient = httpClient;
        this.executor = executor;
        this.connectivity = connectivity;
        this.queue = queue;
        batchSize = reportConfig.getBatchSize();
        uploadUrl = reportConfig.getUrl();
        filter = ReportFilter.create();
    }

    public void updateReportInfo(NetworkSample reportConfig) {
        batchSize = reportConfig.getBatchSize();
        uploadUrl = reportConfig.getUrl();
        // Forwards the new configuration to the queue as well, so queue size and attempt limits
        // follow the same settings.
        queue.onStateChanged(reportConfig);
    }

    public void onFilterChanged(ReportFilter filter) {
        running = true;    // Resume
        this.filter = filter;
        processQueue();
    }

    private void processQueue() {

        if (!running) {
            return;
        }

        if (currentUpload != null) {
            logProcessor("Already in-progress");
            return;
        }

        List<ReportRecordView> list = queue.loadPendingFiltered(batchSize, filter.getTypes());

        if (list.size() == 0) {
            logProcessor("No reports to process");
            return;
        }

        // Reset for each new batch so an earlier cancel does not turn this batch's failures into
        // cancellations.
        cancelled = false;
        currentUpload = createTask(list);

        currentUpload.uploadReports();
    }

    @Unguarded
    protected BatchReportProcessor createTask(List<ReportRecordView> list) {
        return new BatchReportProcessor(uploadUrl, httpClient, this, list, executor, connectivity, new GzipXorCodec());
    }

    public void stop() {
        running = false;
    }

    public void cancel() {
        if (currentUpload != null) {
            logProcessor("Canceled");
            cancelled = true;
            currentUpload.cancelUpload();
            currentUpload = null;
        }
    }

    @Override
    public void onUploadSuccess(List<ReportRecordView> list) {
        currentUpload = null;
        queue.deleteReports(list);

        // Chains straight into the next batch, so batches continue until none are pending or
        // processing is stopped.
        processQueue();
    }

    @Override
    public void onUploadFailure(List<ReportRecordView> list, Exception error) {
        if (cancelled) {
            handleCancel(list, error);
        } else {
            currentUpload = null;
            DevMetrics.logInfo("Reporting", "ReportQueueProcessor.onFailure", LogFormat.describeException(error, null));
            queue.recordFailures(list);
        }
    }

    @Override
    public void onUploadCancelled(List<ReportRecordView> list) {
        handleCancel(list, null);
    }

    private void handleCancel(List<ReportRecordView> list, Exception error) {
        DevMetrics.logInfo("Reporting", "ReportQueueProcessor.onCancelled", LogFormat.describeException(error, null));
        // cancel() has already cleared currentUpload, which may now hold a newer batch.
        queue.releaseReports(list);
    }

    private void logProcessor(String message) {
        Log.v("Reporting", "Queue processor: " + message);
    }
}
