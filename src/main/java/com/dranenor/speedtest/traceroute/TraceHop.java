/*
 * Groups the trace hosts gathered for a single TTL value. The TTL is fixed at construction, and
 * hosts are appended with addPing in the order they arrive.
 */
package com.dranenor.speedtest.traceroute;

import com.dranenor.annotations.NativeCallable;

import java.util.LinkedList;
import java.util.List;

/*
 * Holds the pings sent out for a single TTL value.
 */
@NativeCallable
public class TraceHop {

    private final List<TraceHost> mPings = new LinkedList<>();
    private final int mTtl;

    public TraceHop(int ttl) {
        mTtl = ttl;
    }

    public int getTtl() {
        return mTtl;
    }

    public void addPing(TraceHost ping) {
        mPings.add(ping);
    }

    public List<TraceHost> getTraceHosts() {
        // Returns the live internal list rather than a snapshot, so changes made by a caller show
        // up in this hop.
        return mPings;
    }

    @Override
    public String toString() {
        return "TraceHop{" +
                "mTtl=" + mTtl +
                ", mPings=" + mPings +
                '}';
    }

}
