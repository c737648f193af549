/*
 * Holds lifecycle listeners and forwards each lifecycle event to all of them in subscription
 * order. Every dispatch method takes a snapshot, calls one callback per listener and releases the
 * snapshot in finally. Listeners can therefore subscribe or unsubscribe during dispatch, and the
 * running loop does not see those changes. It is built without locking, so all calls belong on one
 * thread.
 */
package com.dranenor.framework;

import java.util.List;

public class LifecycleListenerList<T extends LifecycleListener> extends SnapshotListenerSet.ListSnapshot<T> {

    public LifecycleListenerList() {
        super(false);
    }

    public void dispatchStart() {
        List<T> snapshot = acquireSnapshot();
        try {
            for (LifecycleListener l : snapshot) {
                l.onStart();
            }
        }
        finally {
            releaseSnapshot(snapshot);
        }
    }

    public void dispatchResume() {
        List<T> snapshot = acquireSnapshot();
        try {
            for (LifecycleListener l : snapshot) {
                l.onResume();
            }
        }
        finally {
            releaseSnapshot(snapshot);
        }
    }

    public void dispatchPause() {
        List<T> snapshot = acquireSnapshot();
        try {
            for (LifecycleListener l : snapshot) {
                l.onPause();
            }
        }
        finally {
            releaseSnapshot(snapshot);
        }
    }

    public void dispatchStop() {
        List<T> snapshot = acquireSnapshot();
        try {
            for (LifecycleListener l : snapshot) {
                l.onStop();
            }
        }
        finally {
            releaseSnapshot(snapshot);
        }
    }

    public void dispatchDestroy() {
        List<T> snapshot = acquireSnapshot();
        try {
            for (LifecycleListener l : snapshot) {
                l.onDestroy();
            }
        }
        finally {
            releaseSnapshot(snapshot);
        }
    }

    /**
     * Duplicates are ignored, and a null listener throws NullPointerException.
     */
    public void subscribe(T listener) {
        addListener(listener);
    }

    public void unsubscribe(T listener) {
        removeListener(listener);
    }

}
