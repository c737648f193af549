/*
 * Downloads a set of URLs in parallel and reports once, with either every URL's bytes or a
 * failure. Callers register URLs with addEvent before start, and start creates one
 * AssetDownloadTask per URL and runs each on the executor. Each finished task is reposted to the
 * scheduler, so the tasks and results maps are only touched there. The first task without data
 * ends the batch, tracks the event registered for its URL and drops results. When every task has
 * data, the callback fires and takeResults yields the map from URL to bytes.
 */
package com.dranenor.speedtest.nativead.util;

import android.util.Log;

import com.dranenor.framework.Listener;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.nativead.NativeAdListener;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;

public class BatchAssetDownloader {

    private static final String TAG = "BatchAssetDownloader";
    private final ExecutorService executor;
    private final TaskExecutor scheduler;
    private final NativeAdListener tracker;

    /**
     * Cleared before it is invoked, so it fires at most once per batch.
     */
    private Listener<BatchAssetDownloader> callback;
    private boolean started = false;
    /**
     * Once true, later completions are ignored; after one failure the other downloads still run,
     * but change nothing.
     */
    private boolean finished = false;
    // urls -> AdEvents
    private final HashMap<String, NativeAdListener.AdEvent> pendingEvents = new HashMap<String, NativeAdListener.AdEvent>();
    // Accessed only within scheduler
    private final HashMap<String, AssetDownloadTask> tasks = new HashMap<>();
    // Accessed only within scheduler
    private HashMap<String, byte[]> results = new HashMap<>();
    /**
     * Called on the executor thread; it only reposts the task so that all bookkeeping happens on
     * the scheduler.
     */
    private final Listener<AssetDownloadTask> onTaskDone = new Listener<AssetDownloadTask>() {
        @Override
        public void onEvent(AssetDownloadTask task) {
            scheduler.post(new DownloadCompleteTask(task));
        }
    };

    public BatchAssetDownloader(ExecutorService executor,
                                TaskExecutor scheduler,
                                NativeAdListener tracker) {
        this.executor = executor;
        this.scheduler = scheduler;
        this.tracker = tracker;
    }

    public void setCallback(Listener<BatchAssetDownloader> callback) {
        this.callback = callback;
    }

    public void addEvent(String url, NativeAdListener.AdEvent event) {
        if (started) {
            throw new IllegalStateException("Already executed");
        }
        // A repeated URL overwrites its earlier event, so it is still downloaded only once.
        pendingEvents.put(url, event);
    }

    public void start() {
        if (started) {
            throw new IllegalStateException("Already executed");
        }
        started = true;

        // Synchronously, so the callback firing can not conflict
        for (String url : pendingEvents.keySet()) {
            AssetDownloadTask task = createTask(url);
            tasks.put(url, task);
        }

        // With no URLs registered, nothing is executed and the callback never fires.
        for (AssetDownloadTask task : tasks.values()) {
            task.setCallback(onTaskDone);
            executor.execute(task);
        }
    }

    private void onTaskComplete(AssetDownloadTask task) {
        if (finished) {
            return;
        }

        // Removing through the values view takes this task out of tasks, so tasks.isEmpty() below
        // counts down the outstanding downloads.
        if (!tasks.values().remove(task)) {
            // Impossible
            Log.e(TAG, "Unknown download task");
            return;
        }

        byte[] data = task.takeData();
        if (data == null) {
            // The callback will be called
            onTaskFailed(task);
            return;
        }

        // Save the results and fire completion if done
        results.put(task.getUrl(), data);
        // Example: with three URLs, the third successful completion empties tasks and fires the
        // callback, and results then holds three entries.
        if (tasks.isEmpty()) {
            finished = true;
            // Clear callback
            Listener<BatchAssetDownloader> callback = this.callback;
            this.callback = null;
            if (callback != null) {
                callback.onEvent(this);
            }
        }
    }

    private void onTaskFailed(AssetDownloadTask task) {
        // We are done, failed
        finished = true;

        // Record the failure
        NativeAdListener.AdEvent event = pendingEvents.get(task.getUrl());
        // Only the first failure gets here, because finished blocks later completions; a null
        // event for the URL is not tracked.
        if (event != null) {
            tracker.trackEvent(event);
        }

        // No results if failed
        results = null;
        // Cleanup any existing tasks
        tasks.clear();

        // Notify
        Listener<BatchAssetDownloader> callback = this.callback;
        this.callback = null;
        if (callback != null) {
            callback.onEvent(this);
        }
    }

    protected AssetDownloadTask createTask(String url) {
        return new AssetDownloadTask(url);
    }

    /**
     * Hands over the map and clears the field, so the results can be taken once; after a failure
     * the map is null.
     */
    public Map<String, byte[]> takeResults() {
        HashMap<String, byte[]> results = this.results;
        this.results = null;
        return results;
    }

    protected HashMap<String, byte[]> getResults() {
        return results;
    }

    private class DownloadCompleteTask implements Runnable {
        private final AssetDownloadTask task;

        private DownloadCompleteTask(AssetDownloadTask task) {
            this.task = task;
        }

        @Override
        public void run() {
            onTaskComplete(task);
        }
    }
}
