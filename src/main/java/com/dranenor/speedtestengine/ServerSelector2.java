/*
 * Pings candidate servers one at a time and keeps the best one. start calls pingNext, which takes
 * the next server, marks it as pinged and starts a LatencyChecker. That checker's callback records
 * a ServerResult and calls pingNext again. The chain ends in finish, which tells the listener
 * which server won, or that none did. Only the newest PingCallback may continue the chain, so a
 * callback from an earlier checker is ignored.
 */
package com.dranenor.speedtestengine;

import android.util.Log;

import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtestengine.config.TestSessionConfig;
import com.dranenor.framework.ThrowableResult;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.ExecutorService;

/**
 * Selects the server with the lowest ping. The first servers of the list, up to the configured
 * limit, are pinged first; after them, up to ten further reachable servers of the list that were
 * not pinged yet are tried.
 */
public class ServerSelector2 implements ServerSearch
{
    private final ExecutorService executor;
    private final JniCommandLoop commandLoop;
    private ServerSearch.SearchListener listener;
    private boolean started = false;
    private boolean cancelled = false;
    /**
     * Position in the list for the first pass; it advances even when the entry is null.
     */
    private int index = 0;
    private int pingedCount = 0;
    private int pingLimit;
    private int fallbackIndex = 0;
    private int fallbackCount = 0;
    private static final int fallbackLimit = 10;
    /**
     * Holds the best latency after the rank adjustment. It starts at Long.MAX_VALUE so that the
     * first successful ping always wins.
     */
    private long bestLatency = Long.MAX_VALUE;
    private boolean verbose = false;
    /**
     * The only callback allowed to continue the chain. It is cleared when that callback fires, so
     * a second report from the same checker does nothing.
     */
    private PingCallback pendingCallback;
    /**
     * Servers already tried. The fallback pass skips these so that no server is pinged twice.
     */
    private final HashSet<ServerInfo> pinged = new HashSet<>();
    private ServerInfo bestServer = null;
    private final List<ServerResult> results = new ArrayList<>();

    private final TestSessionConfig config;

    private List<ServerInfo> servers;

    public ServerSelector2(
        ExecutorService executor,
        JniCommandLoop commandLoop,
        TestSessionConfig config,
        List<ServerInfo> servers)
    {
        this.servers = servers;
        this.executor = executor;
        this.commandLoop = commandLoop;
        this.config = config;
        pingLimit = config.getPingClosestCount();
    }

    @Override
    public void setListener(ServerSearch.SearchListener listener)
    {
        this.listener = listener;
    }

    @Override
    public void start()
    {
        // A selector runs only once; a second start throws.
        if (started) {
            throw new IllegalStateException("Already run");
        }
        started = true;

        if (verbose) {
            Log.v(
                "ServerSelector",
                String.format("Select server of %d server(s) based on ping", pingLimit));
        }

        pingNext();
    }

    @Override
    public void cancel()
    {
        // Only sets the flag. A ping already in flight still records its result, but pingNext then
        // returns without calling finish, so the listener is never notified.
        cancelled = true;
    }

    public List<ServerResult> getResults()
    {
        return results;
    }

    private void onPingResult(ServerInfo server, Reading reading)
    {
        long latency = reading.getLatencyMillis();

        // Adjust the measured latency by the server's rank
        if (server.isReachable()) {
            latency -= server.getRank();
        }

        results.add(new ServerResult(server, ThrowableResult.successWith(reading)));

        // The comparison is strict, so when two servers tie, the one pinged first is kept.
        if (latency < bestLatency) {
            bestLatency = latency;
            bestServer = server;
            Log.v(
                "ServerSelector",
                String.format(
                    "New server chosen based on ping: %s with ping %d",
                    bestServer.getUri(),
                    bestLatency));
        }

        pingNext();
    }

    private void onPingError(ServerInfo server, Exception e)
    {
        results.add(new ServerResult(server, ThrowableResult.failureWith(e)));
        pingNext();
    }

    private void pingNext()
    {
        if (cancelled) {
            if (verbose) {
                Log.v("ServerSelector", "pingForClosestServerNext cancelled");
            }
            return;
        }

        ServerInfo nextServer = nextServer();

        if (nextServer == null) {
            finish();
        } else {
            pinged.add(nextServer);
            LatencyChecker pingTest = startPing(nextServer);
            pingTest.start(nextServer);
        }
    }

    private ServerInfo nextServer()
    {
        ServerInfo server = nextListedServer();
        if (server == null) {
            server = nextFallbackServer();
        }
        return server;
    }

    private ServerInfo nextListedServer()
    {
        ServerInfo server = null;
        final int listSize = servers.size();
        // Stop once the list is exhausted or the ping limit is reached
        if (index >= listSize || pingedCount >= pingLimit) {
            return server;
        }

        server = servers.get(index++);
        if (server != null) {
            pingedCount++;
        }
        return server;
    }

    private ServerInfo nextFallbackServer()
    {
        final int listSize = servers.size();
        // Scans the list from the start, skipping unreachable or already-pinged servers, and
        // returns at most ten servers in total. A null entry in the list would fail at the
        // isReachable call.
        while (fallbackIndex < listSize && fallbackCount < fallbackLimit) {
            ServerInfo server = servers.get(fallbackIndex++);
            if (server.isReachable() && !pinged.contains(server)) {
                fallbackCount++;
                return server;
            }
        }

        return null;
    }

    private void finish()
    {
        // When the selector is cancelled or no listener is set, the search ends silently.
        if (cancelled || listener == null) {
            return;
        }

        if (bestServer == null) {
            listener.onFailure();
        } else {
            listener.onFound(bestServer);
        }
    }

    /**
     * Stores the new callback as pending before returning the checker, so it is the only one
     * accepted once the checker starts.
     */
    private LatencyChecker startPing(ServerInfo serverInfo)
    {
        LatencyChecker pingTest = createPingTest(serverInfo);
        pendingCallback = new PingCallback(pingTest, serverInfo);

        pingTest.setListener(pendingCallback);

        return pingTest;
    }

    /**
     * Ignores the server argument; the target server is passed to start instead. Subclasses can
     * override this to supply a different checker.
     */
    protected LatencyChecker createPingTest(ServerInfo serverInfo)
    {
        return new LatencyCheckerRouter(executor, commandLoop, config);
    }

    private class PingCallback implements LatencyChecker.Listener
    {
        private final LatencyChecker pingTest;
        private final ServerInfo server;

        public PingCallback(LatencyChecker pingTest, ServerInfo server)
        {
            this.pingTest = pingTest;
            this.server = server;
        }

        @Override
        public void onError(Exception e)
        {
            // The identity check lets only the pending callback move the search forward.
            if (pendingCallback == this) {
                pendingCallback = null;
                onPingError(server, e);
            }
        }

        @Override
        public void onSuccess(Reading reading)
        {
            if (pendingCallback == this) {
                pendingCallback = null;
                onPingResult(server, reading);
            }
        }
    }
}
