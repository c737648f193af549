/*
 * Logging contract whose error and info calls take a throwable, or a message with optional tag and
 * detail.
 */
package com.dranenor.speedtestcommon.logger;

public interface Logger {
    void error(final Throwable throwable);
    void error(final String msg);
    void error(final String tag, final String msg);
    void error(final String tag, final String msg, final String detail);
    void info(final String msg);
    void info(final String tag, final String msg);
    void info(final String tag, final String msg, final String detail);
}
