/*
 * Starts a wrapped AsyncTask through reflection: on API 11 and later it calls executeOnExecutor
 * with the given executor, and before that it calls plain execute. The Method is looked up on the
 * first execute call and cached in a static field that every runner shares.
 */
package com.weldelio.zdbbmobiletracker;

import android.os.AsyncTask;
import android.os.Build;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.concurrent.Executor;

public class CompatTaskRunner<I, O> {

    private static final String EXECUTE_ON_EXECUTOR_METHOD_NAME = "executeOnExecutor";
    private static final String EXECUTE_METHOD_NAME = "execute";
    private static volatile Method executeMethod;

    private final Executor executor;
    private final AsyncTask<I, Void, O> task;

    public CompatTaskRunner(Executor executor, AsyncTask<I, Void, O> task) {
        this.executor = executor;
        this.task = task;
    }

    public void execute(I arg) {
        resolveExecuteMethod();
        Object[] args;

        // The arguments are wrapped according to the cached method's name, not a fresh SDK check.
        boolean preEleven = executeMethod.getName().equals(EXECUTE_METHOD_NAME);
        if (preEleven) {
            // execute(Params...)
            args = new Object[]{new Object[]{arg}};
        } else {
            // >=HONEYCOMB
            // executeOnExecutor(Executor, Params...)
            args = new Object[]{executor, new Object[]{arg}};
        }

        try {
            // The inner Object[] fills the Params varargs parameter. An AsyncTask runs only once,
            // so a second execute on one runner fails inside invoke and surfaces as a
            // RuntimeException.
            executeMethod.invoke(task, args);
        }catch (IllegalAccessException e) {
            throw new RuntimeException("Failed to execute. Is pre 11: " + preEleven, e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to execute. Is pre 11: " + preEleven, e);
        }
    }

    private void resolveExecuteMethod() {
        // Concurrent first calls may each look the method up, but they store equal Method objects.
        if (executeMethod == null) {
            try {
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                    executeMethod = AsyncTask.class.getMethod(EXECUTE_METHOD_NAME, Object[].class);
                } else {
                    executeMethod = AsyncTask.class.getMethod(EXECUTE_ON_EXECUTOR_METHOD_NAME, Executor.class, Object[].class);
                }
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("No execute method found", e);
            }
        }
    }


}
