/*
 * Extends the lifecycle listener list with dispatch of the create and finish callbacks to every
 * subscribed activity listener.
 */
package com.dranenor.framework;

import android.app.Activity;

import java.util.List;

public class ActivityListenerGroup extends LifecycleListenerList<ActivityLifecycleListener> {

    /**
     * Iterates a snapshot and releases it in finally, so listeners may subscribe or unsubscribe
     * during the call and a throwing listener does not leave the snapshot held.
     */
    public void dispatchCreate(Activity activity) {
        List<ActivityLifecycleListener> snapshot = acquireSnapshot();
        try {
            for (ActivityLifecycleListener l : snapshot) {
                l.onCreate(activity);
            }
        }
        finally {
            releaseSnapshot(snapshot);
        }
    }

    public void dispatchFinish() {
        List<ActivityLifecycleListener> snapshot = acquireSnapshot();
        try {
            for (ActivityLifecycleListener l : snapshot) {
                l.onFinish();
            }
        }
        finally {
            releaseSnapshot(snapshot);
        }
    }

}
