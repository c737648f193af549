/*
 * Instance wrapper over the static SpeedTestDatabase methods for result rows and the in-memory
 * server list, so callers hold an object instead of calling the statics.
 */
package com.dranenor.speedtestengine;

import java.util.List;

public class ServerRepository {

    public ServerRepository() {}

    public TestResultCursor queryResults(String column, boolean descending) {
        return SpeedTestDatabase.queryResultSet(column, descending);
    }

    public int updateResultId(long rowId, long newResultId) {
        return SpeedTestDatabase.updateResultId(rowId, newResultId);
    }

    public long saveResult(TestResult result) {
        return SpeedTestDatabase.insertResult(result);
    }

    public ServerInfo findServer(long serverId) {
        return SpeedTestDatabase.findServer(serverId);
    }

    public List<ServerInfo> getServers() {
        return SpeedTestDatabase.getServers();
    }
}
