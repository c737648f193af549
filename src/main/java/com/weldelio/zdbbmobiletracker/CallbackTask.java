/*
 * Adapts a TaskCallback to AsyncTask: process runs in the background, and handleResult receives
 * its output on the UI thread.
 */
package com.weldelio.zdbbmobiletracker;

import android.os.AsyncTask;

public class CallbackTask<I, O> extends AsyncTask<I, Void, O> {

    private final TaskCallback<I, O> callback;

    public CallbackTask(TaskCallback<I, O> callback){
        this.callback = callback;
    }

    @Override
    protected O doInBackground(I... inputs) {
        // Only the first input is passed on.
        I i = inputs != null ? inputs[0] : null;
        return callback.process(i);
    }

    @Override
    protected void onPostExecute(O result) {
        callback.handleResult(result);
    }
}
