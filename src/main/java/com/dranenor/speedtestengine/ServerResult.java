/*
 * Pairs a server with the outcome of measuring it: either a Reading or the Throwable that stopped
 * it. The factories wrap the value in the matching ThrowableResult.
 */
package com.dranenor.speedtestengine;

import com.dranenor.framework.ThrowableResult;
import com.dranenor.speedtest.suite.Reading;

public class ServerResult
{
    public static ServerResult success(ServerInfo server, Reading reading)
    {
        return new ServerResult(server, ThrowableResult.successWith(reading));
    }

    public static ServerResult failure(ServerInfo server, Throwable exception)
    {
        return new ServerResult(server, ThrowableResult.failureWith(exception));
    }

    final private ThrowableResult<Reading> result;
    final private ServerInfo server;

    /**
     * Rejects null for both arguments. Because of that, equals and hashCode can call into both
     * fields without null checks.
     */
    public ServerResult(ServerInfo server, ThrowableResult<Reading> result)
    {
        if (null == server) {
            throw new NullPointerException("Server is null");
        }

        if (null == result) {
            throw new NullPointerException("Result is null");
        }

        this.result = result;
        this.server = server;
    }

    public ServerInfo getServer()
    {
        return server;
    }

    public ThrowableResult<Reading> getResult()
    {
        return result;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ServerResult that = (ServerResult) o;

        if (!result.equals(that.result)) {
            return false;
        }
        return server.equals(that.server);
    }

    @Override
    public int hashCode()
    {
        int result1 = result.hashCode();
        result1 = 31 * result1 + server.hashCode();
        return result1;
    }
}
