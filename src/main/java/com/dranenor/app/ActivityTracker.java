/*
 * Tracks whether any activity of the app is currently started and tells registered listeners when
 * that foreground state flips. Subclasses hook activity lifecycles and call onActivityStarted and
 * onActivityStopped. Those calls update a set of started activities, recompute the started flag
 * from whether the set is empty, and notify listeners only when the flag changes. create picks the
 * subclass by SDK level.
 */
package com.dranenor.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;

import com.dranenor.android.AndroidVersion;
import com.dranenor.framework.LifecycleListener;
import com.dranenor.framework.LifecycleListenerList;
import com.dranenor.framework.SnapshotListenerSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public abstract class ActivityTracker {

    /**
     * Built without locking, so it is meant for one thread. Notifying through a snapshot lets a
     * listener add or remove listeners while it is being called.
     */
    private static class ForegroundListeners extends SnapshotListenerSet.ListSnapshot<StateListener> {

        public ForegroundListeners() {
            super(false);
        }

        public void notifyListeners(boolean foreground) {
            List<StateListener> listeners = acquireSnapshot();
            try {
                for (StateListener listener : listeners) {
                    listener.onStateChanged(foreground);
                }
            } finally {
                releaseSnapshot(listeners);
            }
        }

    }

    public interface StateListener {

        void onStateChanged(boolean inForeground);

    }

    /**
     * Below SDK 14 the legacy tracker is used; SDK 14 and above get ModernActivityTracker.
     */
    @TargetApi(14)
    public static ActivityTracker create() {
        ActivityTracker tracker;
        if (AndroidVersion.getSdkVersion() < 14) {
            tracker = new LegacyActivityTracker();
        }
        else {
            tracker = new ModernActivityTracker();
        }

        return tracker;
    }

    private boolean started = false;
    /**
     * A set, so starting the same activity twice counts it once, and stopping an activity that was
     * never recorded changes nothing.
     */
    private final Set<Activity> startedActivities = new HashSet<>();

    private final ForegroundListeners listeners = new ForegroundListeners();

    public abstract void initialize(Application application);

    public abstract void registerActivity(Activity activity, LifecycleListenerList<LifecycleListener> listeners);

    public void addListener(StateListener listener) {
        listeners.addListener(listener);
    }

    public void removeListener(StateListener listener) {
        listeners.removeListener(listener);
    }

    public boolean isStarted() {
        return started;
    }

    public void onActivityStarted(Activity activity) {
        startedActivities.add(activity);
        notifyIfChanged();
    }

    public void onActivityStopped(Activity activity) {
        startedActivities.remove(activity);

        notifyIfChanged();
    }

    private void notifyIfChanged() {
        if (updateStarted()) {
            listeners.notifyListeners(started);
        }
    }

    /**
     * Returns true only on a transition. With two activities started, stopping one leaves size 1,
     * so started stays true and no listener is called.
     */
    private boolean updateStarted() {
        boolean wasStarted = started;
        started = startedActivities.size() > 0;
        return wasStarted != started;
    }

}
