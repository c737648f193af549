/*
 * Static logging facade: every logError and logInfo overload passes its arguments through
 * LoggerDispatch to one process-wide DevMetricsSink, and setSink can swap that sink at any time.
 * Overloads with fewer strings fill the missing slots with null, and a lone message travels in the
 * tag slot. getLogger wraps the same static calls in a Logger object. Until a sink is set, output
 * goes to the Android log through DummyDevMetricsLogger.
 */
package com.dranenor.speedtestcommon.logger;

public class DevMetrics {

    /**
     * String calls always arrive as tag, message and detail, and any of the three may be null.
     */
    public interface DevMetricsSink {
        void error(final Throwable throwable);
        void error(final String tag, final String msg, final String detail);
        void info(final String tag, final String msg, final String detail);
    }

    /**
     * Volatile, so a sink installed on one thread is seen by log calls on any other thread.
     * Dispatch calls the sink without a null check, so this field must stay non-null.
     */
    private static volatile DevMetricsSink sink = new DummyDevMetricsLogger();

    public static void setSink(DevMetricsSink sink) {
        DevMetrics.sink = sink;
    }

    public static void logError(final Throwable throwable) {
        LoggerDispatch.error(sink, throwable);
    }

    public static void logError(final String msg) {
        // The message goes in the tag slot, so joinPath renders it with no leading slash:
        // logError("boom") through the default sink logs "boom".
        LoggerDispatch.error(sink, msg, null, null);
    }

    public static void logError(final String tag, final String msg) {
        LoggerDispatch.error(sink, tag, msg, null);
    }

    public static void logError(final String tag, final String msg, final String detail) {
        LoggerDispatch.error(sink, tag, msg, detail);
    }

    public static void logInfo(final String msg) {
        LoggerDispatch.info(sink, msg, null, null);
    }

    public static void logInfo(final String tag, final String msg) {
        LoggerDispatch.info(sink, tag, msg, null);
    }

    public static void logInfo(final String tag, final String msg, final String detail) {
        LoggerDispatch.info(sink, tag, msg, detail);
    }

    /**
     * Returns a new stateless forwarder on each call. It reads the sink on every log call, so a
     * later setSink also redirects loggers handed out earlier.
     */
    public static Logger getLogger() {
        return new ForwardingLogger();
    }

    /**
     * Joins the non-null parts and puts a slash before message and detail: ("net", "timeout",
     * "retry") gives "net/timeout/retry", (null, "timeout", null) gives "/timeout", and all nulls
     * give "".
     */
    public static String joinPath(final String tag, final String msg, final String detail) {

        StringBuilder builder = new StringBuilder();
        if (tag != null) {
            builder.append(tag);
        }
        if (msg != null) {
            builder.append("/");
            builder.append(msg);
        }
        if (detail != null) {
            builder.append("/");
            builder.append(detail);
        }
        return builder.toString();
    }

    private static class ForwardingLogger implements Logger {

      @Override
      public void error(final Throwable throwable) {
          DevMetrics.logError(throwable);
      }

      @Override
      public void error(final String msg) {
          DevMetrics.logError(msg);
      }

      @Override
      public void error(final String tag, final String msg) {
          DevMetrics.logError(tag, msg);
      }

      @Override
      public void error(final String tag, final String msg, final String detail) {
          DevMetrics.logError(tag, msg, detail);
      }

      @Override
      public void info(final String msg) {
          DevMetrics.logInfo(msg);
      }

      @Override
      public void info(final String tag, final String msg) {
          DevMetrics.logInfo(tag, msg);
      }

      @Override
      public void info(final String tag, final String msg, final String detail) {
          DevMetrics.logInfo(tag, msg, detail);
      }
    }

    /**
     * Throwables go to the error log with a fixed text. String errors and info both go to the info
     * log as a joinPath string, all under one fixed tag.
     */
    private static class DummyDevMetricsLogger implements DevMetricsSink {

        @Override
        public void error(final Throwable throwable) {
            android.util.Log.e("DummyDevMetricsLogger",  "Alarm!", throwable);
        }

        @Override
        public void error(final String tag, final String msg, final String detail) {
            android.util.Log.i("DummyDevMetricsLogger", joinPath(tag, msg, detail));
        }

        @Override
        public void info(final String tag, final String msg, final String detail) {
            android.util.Log.i("DummyDevMetricsLogger", joinPath(tag, msg, detail));
        }
    }

    /**
     * Each overload forwards straight to the given sink and pads an absent tag or detail with
     * null.
     */
    static class LoggerDispatch {
        public static void error(final DevMetricsSink sink, final Throwable throwable) {
            sink.error(throwable);
        }

        public static void error(final DevMetricsSink sink, final String msg) {
            sink.error(msg, null, null);
        }

        public static void error(final DevMetricsSink sink, final String tag, final String msg) {
            sink.error(tag, msg, null);
        }

        public static void error(final DevMetricsSink sink, final String tag, final String msg, final String detail) {
            sink.error(tag, msg, detail);
        }

        public static void info(final DevMetricsSink sink, final String msg) {
            sink.info(msg, null, null);
        }

        public static void info(final DevMetricsSink sink, final String tag, final String msg) {
            sink.info(tag, msg, null);
        }

        public static void info(final DevMetricsSink sink, final String tag, final String msg, final String detail) {
            sink.info(tag, msg, detail);
        }

    }
}
