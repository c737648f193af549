/*
 * Adds address data to a JSON report in two passes, first for the coordinates under the pre then
 * core keys and then under post then core, and queues the result with the ReportManager.
 * runPipeline builds one bolts Task chain in which each pass runs a fresh LocationFields through
 * read, lookup and attach, and the chain ends with addReport. Because every link uses
 * continueWith, a failed or skipped pass does not stop the later pass or the final queuing.
 */
package com.dranenor.speedtestengine.reporting;

import android.content.Context;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestengine.AddressReporter;

import bolts.Continuation;
import bolts.Task;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

/**
 * A ReportRunner attaches address information to a report and then hands
 * it to the ReportManager.
 */
public class ReportRunner {
    private final Context context;
    private final ExecutorService executor;
    private final ReportManager queue;

    public ReportRunner(Context context, ExecutorService executor, ReportManager queue) {
        this.context = context;
        this.executor = executor;
        this.queue = queue;
    }

    public void runPipeline(final JsonReportSink report) {
        // An empty starting task that gives the chain something to continue from.
        Task<Void> item = Task.call(new Callable<Void>() {
            @Override
            public Void call() throws Exception {
                return null;
            }
        });

        List<String> pre = Arrays.asList("pre", "core");
        List<String> post = Arrays.asList("post", "core");

        for (List<String> step : Arrays.asList(pre, post)) {
            // A new LocationFields per pass, since each holds its own path, coordinates and
            // address.
            final LocationFields fields = createLocationFields(step);
            item = chainStage(item, fields, report);
        }

        item.continueWith(new Continuation<Void, Void>() {
            @Override
            public Void then(Task<Void> task) throws Exception {
                // Hand the completed report to the report manager
                queue.addReport(report);
                return null;
            }
        });
    }

    @Unguarded
    protected LocationFields createLocationFields(List<String> path) {
        // Protected so a subclass can supply its own LocationFields.
        return new LocationFields(new AddressReporter(context), path);
    }

    private Task<Void> chainStage(Task<Void> previous, final LocationFields fields, final JsonReportSink report) {
        // Reading and attaching run on the executor, while the address lookup in the middle runs
        // on Task.BACKGROUND_EXECUTOR.
        return previous.continueWith(new Continuation<Void, Boolean>() {
            @Override
            public Boolean then(Task<Void> task) throws Exception {
                return fields.readFromReport(report);
            }
        }, executor)
                .continueWith(new Continuation<Boolean, Boolean>() {
                    @Override
                    public Boolean then(Task<Boolean> task) throws Exception {
                        // task.getResult() is the boolean from readFromReport, so the lookup runs
                        // only when both coordinates were read.
                        return fields.buildLocation(task.getResult());
                    }
                }, Task.BACKGROUND_EXECUTOR)
                .continueWith(new Continuation<Boolean, Void>() {
                    @Override
                    public Void then(Task<Boolean> task) throws Exception {
                        fields.attachAddress(task.getResult(), report);
                        return null;
                    }
                }, executor);
    }
}
