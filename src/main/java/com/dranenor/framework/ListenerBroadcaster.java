/*
 * Delivers one event value to every subscribed Listener in subscription order, without locking. It
 * iterates a snapshot, so listeners may add or remove listeners while handling the event.
 */
package com.dranenor.framework;

import java.util.List;

public class ListenerBroadcaster<T> extends SnapshotListenerSet.ListSnapshot<Listener<T>> {

    public ListenerBroadcaster() {
        super(false);
    }

    public void dispatch(T data) {
        List<Listener<T>> snapshot = acquireSnapshot();
        try {
            for (Listener<T> l : snapshot) {
                l.onEvent(data);
            }
        }
        finally {
            releaseSnapshot(snapshot);
        }
    }
}
