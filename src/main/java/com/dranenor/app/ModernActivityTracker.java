/*
 * Feeds the base ActivityTracker the start and stop of every activity by registering one
 * application-wide callback object in initialize. The other five lifecycle callbacks are empty,
 * and registerActivity adds nothing, so the listener list passed to it is not stored here.
 */
package com.dranenor.app;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dranenor.framework.LifecycleListener;
import com.dranenor.framework.LifecycleListenerList;

/**
 * Tracks every activity through the application-wide lifecycle callbacks (API 14 and later), so
 * activities need no registration of their own.
 */
@TargetApi(14)
public class ModernActivityTracker extends ActivityTracker {

    @Override
    public void initialize(Application application) {
        // Each call registers a new callback object with the application, so initialize should run
        // once; otherwise every start and stop is forwarded once per registration.
        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityStarted(Activity activity) {
                // The qualifier reaches the tracker's own method; unqualified, the call would
                // resolve to this callback's same-named method and recurse forever.
                ModernActivityTracker.this.onActivityStarted(activity);
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                ModernActivityTracker.this.onActivityStopped(activity);
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    /**
     * Nothing to do: the application callbacks already see every activity.
     */
    @Override
    public void registerActivity(Activity activity, LifecycleListenerList<LifecycleListener> listeners) {
    }
}
