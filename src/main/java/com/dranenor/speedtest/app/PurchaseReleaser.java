/*
 * Calls onStateChanged on each PurchaseListener in a snapshot taken from the inherited listener
 * set.
 */
package com.dranenor.speedtest.app;

import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.speedtest.purchase.PurchaseListener;

import java.util.List;

public class PurchaseReleaser extends SnapshotListenerSet.ListSnapshot<PurchaseListener> {

    public PurchaseReleaser() {
        super(false);
    }

    public void releaseAll() {
        List<PurchaseListener> listeners = (List) acquireSnapshot();
        try {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onStateChanged();
            }
        } finally {
            // In finally so the snapshot is released even when a listener throws.
            releaseSnapshot(listeners);
        }
    }
}
