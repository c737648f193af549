package com.dranenor.speedtestengine;

import java.util.List;

/**
 * The search for a list of one server: that server is the choice, with no ping. An empty list
 * reports failure; a cancelled picker reports nothing.
 */
class ServerPicker implements ServerSearch {
    private final List<ServerInfo> servers;
    private SearchListener listener;

    ServerPicker(List<ServerInfo> servers) {
        this.servers = servers;
    }

    @Override
    public void start() {
        // With no listener set, or after cancel, start does nothing.
        if (listener == null) {
            return;
        }
        // Answers synchronously, inside start.
        if (servers.isEmpty()) {
            listener.onFailure();
        } else {
            // Only the first server is used; any others are ignored.
            listener.onFound(servers.get(0));
        }
    }

    @Override
    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    @Override
    public void cancel() {
        listener = null;
    }
}
