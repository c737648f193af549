/*
 * Puts logging behind tag-and-message methods so callers can swap where logs go.
 * AndroidLogDelegate forwards each call to the matching android.util.Log method.
 */
package com.dranenor.delegates;

import android.util.Log;

public interface LogDelegate {

    /**
     * Writes straight to logcat with no filtering; callers that want to skip building a message
     * can ask isLoggable first.
     */
    public static class AndroidLogDelegate implements LogDelegate {

        @Override
        public void verbose(String tag, String log) {
            Log.v(tag, log);
        }

        @Override
        public void warning(String tag, String log) { Log.w(tag, log); }

        @Override
        public void error(String tag, String log) {
            Log.e(tag, log);
        }

        @Override
        public void errorWithCause(String tag, String log, Throwable cause) {
            Log.e(tag, log, cause);
        }

        @Override
        public void info(String tag, String log) {
            Log.i(tag, log);
        }

        @Override
        public boolean isLoggable(String tag, int level) {
            // Defers to Android's per-tag level check, so the answer depends on the device's log
            // settings for that tag.
            return Log.isLoggable(tag, level);
        }
    }

    public abstract void verbose(String tag, String log);

    public abstract void warning(String tag, String log);

    public abstract void error(String tag, String log);

    public abstract void errorWithCause(String tag, String log, Throwable cause);

    public abstract void info(String tag, String log);

    public abstract boolean isLoggable(String tag, int level);
}
