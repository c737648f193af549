/*
 * A single server search: set its listener, start it, cancel it; it reports onFound or onFailure.
 */
package com.dranenor.speedtestengine;

public interface ServerSearch {
    interface SearchListener {
        void onFound(ServerInfo server);
        void onFailure();
    }

    void start();
    void setListener(SearchListener callback);
    void cancel();
}
