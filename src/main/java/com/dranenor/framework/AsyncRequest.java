/*
 * Runs a Callable once on an ExecutorService and reports back on a TaskExecutor. start moves the
 * request from Idle to Active and hands the work to the executor. The worker stores a
 * value-or-exception pair and posts a completion step. That step sets Done_Ok or Done_Error on the
 * task executor's thread and then calls the listener.
 */
package com.dranenor.framework;

import android.util.Log;
import android.util.Pair;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;

public class AsyncRequest<V> implements Request2<AsyncRequest<V>, Pair<V, Exception>> {

    private static final String TAG = AsyncRequest.class.getSimpleName();

    private final ExecutorService executor;

    private final Callable<V> callable;

    private final TaskExecutor taskExecutor;

    private RequestState state = RequestState.Idle;

    /**
     * Volatile because the worker thread writes it and the completion step reads it on the task
     * executor's thread.
     */
    private volatile Pair<V, Exception> result;

    private Listener<AsyncRequest<V>> listener;

    public Object getResultObject() {
        return getResult();
    }

    private final Runnable callableRunner = new Runnable() {

        @Override
        public void run() {
            runTask();
        }
    };

    private final Runnable completionRunner = new Runnable() {
        @Override
        public void run() {
            onTaskFinished();
        }
    };

    public AsyncRequest(ExecutorService executor, TaskExecutor taskExecutor, Callable<V> callable) {
        this.executor = executor;
        this.taskExecutor = taskExecutor;
        this.callable = callable;
    }

    public RequestState getState() {
        return state;
    }

    public void setListener(Listener<AsyncRequest<V>> listener) {
        this.listener = listener;
    }

    /**
     * One-shot: a second call throws, even after completion.
     */
    public void start() {
        if (state != RequestState.Idle) {
            throw new IllegalStateException("No idle");
        }
        state = RequestState.Active;
        executor.execute(callableRunner);
    }

    public Pair<V, Exception> getResult() {
        // Checks state, not result, so the result stays hidden until the completion step has run
        // on the task executor, even if the worker has already stored it.
        if (state != RequestState.Done_Ok && state != RequestState.Done_Error) {
            throw new IllegalStateException("Request not complete");
        }
        return result;
    }

    private void runTask() {
        try {
            // A null callable is reported as an IllegalArgumentException result instead of failing
            // on the worker.
            if (callable == null) {
                result = new Pair<V, Exception>(null, new IllegalArgumentException("No callable given"));
                return;
            }
            result = Pair.create(callable.call(), null);
        }
        catch (Exception e) {
            Log.d(TAG, "Request failed: ", e);
            result = Pair.create(null, e);
        }
        finally {
            // Posted on both success and failure, so the request reaches a terminal state whenever
            // the callable returns or throws an Exception.
            taskExecutor.post(completionRunner);
        }
    }

    private void onTaskFinished() {
        state = result.second == null ? RequestState.Done_Ok : RequestState.Done_Error;
        if (listener != null) {
            listener.onEvent(this);
        }
    }

}
