package com.dranenor.speedtest.traceroute;

import com.dranenor.annotations.NativeCallable;
import com.dranenor.speedtest.suite.SuiteError;

/**
 * Listener for receiving updates of the trace route progress
 */
@NativeCallable
public interface TraceRouteListener {
    /**
     * Either address may be absent, depending on what the destination resolved to.
     */
    void onBegin(String destinationIPv4, String destinationIPv6);

    void onTraceHopCreated(TraceHop traceHop);

    /**
     * Sent once when the trace finishes.
     */
    void onComplete(long errorCode);

    /**
     * Reports a failure with both a numeric code and the suite error.
     */
    void onError(long errorCode, SuiteError error);
}
