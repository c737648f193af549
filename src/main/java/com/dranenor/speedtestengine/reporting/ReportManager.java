/*
 * Links report objects to a queue and drives a worker. addReport registers a report with the queue
 * when it is a QueueListener and, if the manager is running, re-sends the current filter to the
 * worker. resume, suspend and cancel toggle the running flag and forward to the worker.
 * deliverReport passes settings to the worker once per manager. flushQueue asks the ReportFactory
 * to reset its queued reports, and flushOn runs that call on a given executor.
 */
package com.dranenor.speedtestengine.reporting;

import android.util.Log;

import bolts.Task;

import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.NetworkSample;

import java.util.concurrent.Callable;
import java.util.concurrent.Executor;

public class ReportManager {

    private final ReportQueueProcessor worker;
    private final ReportQueue reportQueue;
    private final ReportFactory completionHandler;
    /**
     * Set by resume and cleared by suspend and cancel. It decides whether addReport prods the
     * worker.
     */
    private boolean running = false;
    /**
     * The last filter passed to resume, re-sent to the worker whenever a report is added while
     * running.
     */
    private ReportFilter pendingState = ReportFilter.create();
    /**
     * One-shot latch that is never reset, so only the first deliverReport reaches the worker.
     */
    private boolean reportSent = false;

    /**
     * Runs {@link #flushQueue()} on the given executor.
     *
     * @param manager The manager whose queue is flushed
     * @param executor the executor to flush the queue on.
     */
    public static void flushOn(final ReportManager manager, Executor executor) {
        Task.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                manager.flushQueue();
                return null;
            }
        }, executor);
    }

    public ReportManager(ReportQueueProcessor worker,
            ReportQueue reportQueue,
            ReportFactory completionHandler) {
        this.worker = worker;
        this.reportQueue = reportQueue;
        this.completionHandler = completionHandler;

    }

    public void flushQueue()
    {
        completionHandler.resetQueuedReports();
    }

    /**
     * Passes the settings to the worker the first time only.
     */
    public void deliverReport(NetworkSample networkSample)
    {
        if (!reportSent) {
            reportSent = true;
            worker.updateReportInfo(networkSample);
        }
    }


    /**
     * Reports that are not QueueListeners are logged and not queued. A null report throws
     * NullPointerException while the error message is built.
     */
    public void addReport(JsonReportSink report)
    {
        if (!(report instanceof ReportQueue.QueueListener)) {
            DevMetrics.logError(new Exception("Unknown report class=" + report.getClass()));
        } else {
            logMessage("Adding report to queue: " + report);
            ReportQueue.QueueListener queueListener = (ReportQueue.QueueListener) report;
            reportQueue.notifyListener(queueListener);
            if (running) {
                worker.onFilterChanged(pendingState);
            }
        }
    }

    /**
     * Stores the filter before handing it to the worker, so reports added later are matched
     * against the same filter.
     */
    public void resume(ReportFilter filter)
    {
        logMessage("Resuming manager");
        running = true;
        pendingState = filter;
        worker.onFilterChanged(pendingState);
    }

    /**
     * Calls worker.stop, whereas cancel calls worker.cancel. Both leave the stored filter in place
     * for the next resume to replace.
     */
    public void suspend()
    {
        logMessage("Suspending after current batch");
        running = false;
        worker.stop();
    }


    public void cancel()
    {
        running = false;
        logMessage("Canceling manager");
        worker.cancel();
    }

    private void logMessage(String msg)
    {
        Log.v("Reporting", "Manager: " + msg);
    }

}
