/*
 * Fans each ResultListener event out to the registered StageObservers, using the snapshot list
 * kept by SnapshotListenerSet.ListSnapshot. Each event method acquires a snapshot and calls the
 * matching observer method on every entry by index. It then releases the snapshot in a finally
 * block, so an observer that throws still leaves the snapshot released. Some events map to
 * differently named observer methods: onStart calls onStart2, onStop calls onFinish and onCancel
 * calls onStop.
 */
package com.dranenor.speedtestengine;

import com.dranenor.error.TestError;
import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.speedtest.suite.Reading;
import com.dranenor.speedtestengine.config.TestSessionConfig;

import java.util.Collection;
import java.util.List;

/**
 * Dispatches each event of {@link ResultListener} to a snapshot of the registered observers.
 */
public class ObserverList extends SnapshotListenerSet.ListSnapshot implements ResultListener {
    /**
     * Routes the parent's snapshot lookup through snapshotList, which reads the parent's
     * peekSnapshot and casts it to a list of StageObservers.
     */
    @Override
    protected Collection peekSnapshot() {
        return snapshotList();
    }

    public ObserverList() {
        super(false);
    }

    @Override
    public void onStart() {
        // The acquired snapshot is iterated instead of the live registrations, so an observer that
        // adds or removes observers during the loop does not change this pass.
        List<StageObserver> observers = (List) acquireSnapshot();
        try {
            for (int i = 0; i < observers.size();  i++) {
                // The start event reaches observers as onStart2, not as onStart.
                observers.get(i).onStart2();
            }
        } finally {
            // Releasing in finally pairs every acquireSnapshot with exactly one releaseSnapshot,
            // even when an observer throws.
            releaseSnapshot(observers);
        }
    }

    @Override
    public void onStop() {
        List<StageObserver> observers = (List) acquireSnapshot();
        try {
            for (int i = 0; i < observers.size(); i++) {
                // The stop event reaches observers as onFinish.
                observers.get(i).onFinish();
            }
        } finally {
            releaseSnapshot(observers);
        }
    }

    @Override
    public void onConfig(TestSessionConfig config) {
        List<StageObserver> observers = (List) acquireSnapshot();
        try {
            for (int i = 0; i < observers.size();  i++) {
                observers.get(i).onConfig(config);
            }
        } finally {
            releaseSnapshot(observers);
        }
    }

    @Override
    public void onError(TestError e) {
        List<StageObserver> observers = (List) acquireSnapshot();
        try {
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onError(e);
            }
        } finally {
            releaseSnapshot(observers);
        }
    }

    @Override
    public void onStageStart(Stage s) {
        List<StageObserver> observers = (List) acquireSnapshot();
        try {
            for (int i = 0; i < observers.size();  i++) {
                observers.get(i).  onStageStart(s);
            }
        } finally   {
            releaseSnapshot(              observers);
        }
    }

    @Override
    public void onStageResult(Stage s,
                              Reading r) {
        List<StageObserver> observers = (List) acquireSnapshot();
        try {
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onStageResult(s, r);
            }
        } finally {
            releaseSnapshot(observers);
        }
    }

    @Override
    public void onStageComplete(Stage   s,
                               Reading r) {
        List<StageObserver> observers = (List) acquireSnapshot();
        try {
            for (int i = 0; i < observers.size(); i++) {
                observers.get(i).onStageComplete(s, r);
            }
        } finally {
            releaseSnapshot(observers);
        }
    }

    @Override
    public void onSuiteComplete() {
        List<StageObserver> observers = (List) acquireSnapshot();
        try {
            for (int i = 0; i < observers  .size(); i++) {
                observers.      get(i).onSuiteComplete();
            }
        } finally {
            releaseSnapshot(            observers);
        }
    }

    @Override
    public void onCancel() {
        List<StageObserver> observers = (List) acquireSnapshot();
        try {
            for (int i = 0; i < observers.size(); i++) {
                // A cancel reaches observers as their onStop, so observers cannot tell a cancel
                // from a stop by this method name alone.
                observers.get(i).onStop();
            }
        } finally {
            releaseSnapshot(observers);
        }
    }

    @Override
    public void addObserver(StageObserver o) {
        // Adding and removing go straight to the parent set; the change shows up in snapshots
        // acquired after it.
        super     .   addListener( o);
    }

    @Override
    public boolean removeObserver(StageObserver o)     {
        return super.    removeListener(o);
    }

    protected List<StageObserver> snapshotList() {
        // The unchecked cast assumes that every registered listener is a StageObserver, which
        // holds when registration goes through addObserver.
        return (List<StageObserver>) super.peekSnapshot();
    }
}
