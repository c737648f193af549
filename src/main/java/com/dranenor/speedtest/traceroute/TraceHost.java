/*
 * Immutable result of one probe in a trace route. It holds the responding IP, a time in
 * microseconds, the outcome state, an optional suite error, and the MTU and Rttl values. The
 * nested state enum pairs each outcome with an integer status code, and both types are marked as
 * callable from native code.
 */
package com.dranenor.speedtest.traceroute;

import com.dranenor.annotations.NativeCallable;
import com.dranenor.speedtest.suite.SuiteError;
import com.dranenor.speedtestcommon.logger.LogFormat;

@NativeCallable
public class TraceHost {
    private final String mIP;
    private final long mTimeMicros;
    private final TraceHostState mState;
    private final SuiteError mError;
    private final int mMtu;
    private final int mRttl;

    @NativeCallable
    public static enum TraceHostState {
        TraceHostStateUnknown(-1),
        TraceHostStateSuccess(0),
        TraceHostStateTTLExceeded(1),
        TraceHostStateError(2),
        TraceHostStateErrorTimeout(3),
        TraceHostStateMTUExceeded(4),
        TraceHostStateErrorHostUnreachable(5),
        TraceHostStateErrorNetworkUnreachable(6),
        TraceHostStateErrorPortUnreachable(7),
        TraceHostStateErrorUnreachable(8);

        /**
         * Codes run from -1 for Unknown up to 8, one per constant. They differ from ordinal(): for
         * example, Success has status code 0 but ordinal 1, so callers must use getStatusCode.
         */
        private int mStatusCode;

        TraceHostState(int statusCode) {
            mStatusCode = statusCode;
        }

        public int getStatusCode() {
            return mStatusCode;
        }

    }

    public TraceHost(String ip, long timeMicros, TraceHostState state, SuiteError error,
                     int mtu, int rttl) {
        mIP = ip;
        mTimeMicros = timeMicros;
        mState = state;
        mError = error;
        mMtu = mtu;
        mRttl = rttl;
    }

    public String getIP() {
        return mIP;
    }

    public long getTimeMicros() {
        return mTimeMicros;
    }

    public TraceHostState getState() {
        return mState;
    }

    public SuiteError getSuiteError() {
        return mError;
    }

    public int getMtu() {
        return mMtu;
    }

    public int getRttl() {
        return mRttl;
    }

    @Override
    public String toString() {
        // The error is rendered through LogFormat.stringOf instead of string concatenation, while
        // the other fields are concatenated directly.
        return "TraceHost{" +
                ", mIP='" + mIP + '\'' +
                ", mTimeMicros=" + mTimeMicros +
                ", mState=" + mState +
                ", mError=" + LogFormat.stringOf(mError) +
                ", mMtu=" + mMtu +
                ", mRttl=" + mRttl +
                '}';
    }
}
