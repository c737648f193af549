/*
 * Implements TaskExecutor on an Android Handler, so posted runnables run on that handler's looper
 * thread.
 */
package com.dranenor.framework;

import android.os.Handler;

public class HandlerTaskExecutor implements TaskExecutor {

    private final Handler handler;

    /**
     * Binds to the calling thread's Looper, so it must be built on a thread that has one, such as
     * the main thread.
     */
    public HandlerTaskExecutor() {
        handler = new Handler();
    }

    public HandlerTaskExecutor(Handler handler) {
        this.handler = handler;
    }

    @Override
    public void post(Runnable runnable) {
        handler.post(runnable);
    }

    @Override
    public boolean postDelayed(Runnable runnable, long delay) {
        return handler.postDelayed(runnable, delay);
    }

    @Override
    public void cancel(Runnable runnable) {
        // Removes every pending post of this runnable, not just the latest.
        handler.removeCallbacks(runnable);
    }
}
