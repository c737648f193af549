/*
 * Schedules runnables to run later, optionally after a delay, and cancels pending ones.
 */
package com.dranenor.framework;

public interface TaskExecutor {

    void post(Runnable runnable);

    boolean postDelayed(Runnable runnable, long delay);

    void cancel(Runnable runnable);

}
