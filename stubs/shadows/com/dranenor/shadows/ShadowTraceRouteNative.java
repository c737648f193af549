// Shadow of the native traceroute (traceroute TraceRouteNative), for Robolectric: no raw sockets
// here, so a route is what can be computed: the host's resolved address as one hop, with the time
// of a reachability check to it, then completion (or an error when the name doesn't resolve).
package com.dranenor.shadows;

import com.dranenor.speedtest.suite.SuiteError;
import com.dranenor.speedtest.traceroute.TraceHop;
import com.dranenor.speedtest.traceroute.TraceHost;
import com.dranenor.speedtest.traceroute.TraceRouteListener;
import com.dranenor.speedtest.traceroute.TraceRouteNative;
import com.dranenor.speedtest.v3suite.JniCommandLoop;

import java.net.InetAddress;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TraceRouteNative.class, isInAndroidSdk = false)
public class ShadowTraceRouteNative {
    private String host;
    private volatile TraceRouteListener listener;

    @Implementation
    protected void ctorNative(String host, int numHops, int numQueries, boolean useMonotonicClock, JniCommandLoop loop) {
        this.host = host;
    }

    @Implementation
    protected void setListenerNative(TraceRouteListener listener) {
        this.listener = listener;
    }

    @Implementation
    protected void begin() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                route();
            }
        }, "TraceRoute " + host).start();
    }

    @Implementation
    protected void cancel() {
        listener = null;
    }

    private void route() {
        long start = System.nanoTime();
        try {
            InetAddress address = InetAddress.getByName(host);
            TraceRouteListener l = listener;
            if (l == null) return;
            // The route's host and the address it resolved to, as the listeners read them
            // (TraceRouteReport's record keeps the address to match the last hop against).
            l.onBegin(host, address.getHostAddress());
            long hopStart = System.nanoTime();
            boolean reached = address.isReachable(1000);
            TraceHop hop = new TraceHop(1);
            hop.addPing(new TraceHost(address.getHostAddress(), (System.nanoTime() - hopStart) / 1000,
                    reached ? TraceHost.TraceHostState.TraceHostStateSuccess : TraceHost.TraceHostState.TraceHostStateErrorTimeout,
                    null, 0, 0));
            l = listener;
            if (l == null) return;
            l.onTraceHopCreated(hop);
            l.onComplete((System.nanoTime() - start) / 1000000);
        } catch (Exception e) {
            TraceRouteListener l = listener;
            if (l != null) l.onError((System.nanoTime() - start) / 1000000, new SuiteError(1, String.valueOf(e)));
        }
    }
}
