/*
 * Work split for CallbackTask: process runs in the background, then handleResult receives its
 * output.
 */
package com.weldelio.zdbbmobiletracker;

public interface TaskCallback<I, O> {
    O process(I input);
    void handleResult(O result);
}
