/*
 * Feeds activity start and stop events into the base tracker by attaching a listener to each
 * activity's lifecycle listener list. Each registered activity gets its own listener that forwards
 * onStart and onStop and unsubscribes itself on onDestroy. initialize needs no setup here.
 */
package com.dranenor.app;

import android.app.Activity;
import android.app.Application;

import com.dranenor.framework.LifecycleListener;
import com.dranenor.framework.LifecycleListenerList;

public class LegacyActivityTracker extends ActivityTracker {

    protected class LegacyActivityListener implements LifecycleListener {

        private final Activity activity;

        private final LifecycleListenerList<LifecycleListener> listeners;

        public LegacyActivityListener(
                Activity activity,
                LifecycleListenerList<LifecycleListener> listeners) {
            this.activity = activity;
            this.listeners = listeners;
        }

        public void register() {
            listeners.subscribe(this);
        }

        @Override
        public void onStart() {
            onActivityStarted(activity);
        }

        @Override
        public void onResume() {
        }

        @Override
        public void onPause() {
        }

        @Override
        public void onStop() {
            onActivityStopped(activity);
        }

        @Override
        public void onDestroy() {
            // Removing itself during a destroy dispatch is allowed because the list iterates a
            // snapshot.
            listeners.unsubscribe(this);
        }
    }

    @Override
    public void initialize(Application application) {

    }

    @Override
    public void registerActivity(Activity activity, LifecycleListenerList<LifecycleListener> listeners) {
        // Each call adds a new listener. Registering the same activity twice forwards its events
        // twice, though the tracker's set still counts it once.
        new LegacyActivityListener(activity, listeners).register();
    }

}
