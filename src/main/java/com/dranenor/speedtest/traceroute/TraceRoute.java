package com.dranenor.speedtest.traceroute;

import com.dranenor.speedtest.suite.SuiteError;

/**
 * Runs a trace route to a host and reports its progress to a listener.
 */
public interface TraceRoute {

    void setListener(TraceRouteListener listener);

    String getHost();

    void begin();

    void cancel();

    class ErrorCheck {
        /**
         * A null error, or an error with code 0, both count as success.
         */
        public static boolean isSuccessful(SuiteError error) {
            return error == null || error.getCode() == 0;
        }
    }
}
