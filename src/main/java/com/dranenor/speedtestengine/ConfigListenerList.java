/*
 * Fans configuration events out to registered ConfigurationManager.ConfigListener instances. Each
 * notify method takes a listener list from acquireSnapshot, calls one callback on every entry in
 * order, and hands the list back through releaseSnapshot in a finally block, so the snapshot is
 * returned even when a listener throws.
 */
package com.dranenor.speedtestengine;

import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.speedtestengine.config.TestSessionConfig;

import java.util.Collection;
import java.util.List;

public class ConfigListenerList extends SnapshotListenerSet.ListSnapshot<ConfigurationManager.ConfigListener> {
    public ConfigListenerList(boolean skipDuplicates) {
        // The flag goes straight to the base class; ConfigurationManager constructs this list with
        // false.
        super(skipDuplicates);
    }

    public void notifyReady() {
        List<ConfigurationManager.ConfigListener> listeners = acquireSnapshot();
        try {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onReady();
            }
        } finally {
            releaseSnapshot(listeners);
        }
    }

    public void notifyLoaded(TestSessionConfig testSessionConfig) {
        List<ConfigurationManager.ConfigListener> listeners = acquireSnapshot();
        try {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onConfigLoaded(testSessionConfig);
            }
        } finally {
            releaseSnapshot(listeners);
        }
    }

    public void notifyError(Exception error) {
        List<ConfigurationManager.ConfigListener> listeners = acquireSnapshot();
        try {
            for (int i = 0; i < listeners.size(); i++) {
                listeners.get(i).onError(error);
            }
        } finally {
            releaseSnapshot(listeners);
        }
    }

}
