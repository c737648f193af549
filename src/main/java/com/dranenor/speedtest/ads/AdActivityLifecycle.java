/*
 * Connects one activity's start and stop to the ad controller: start attaches the activity and
 * stop asks to detach it. The resume, pause and destroy callbacks do nothing.
 */
package com.dranenor.speedtest.ads;

import android.app.Activity;

import com.dranenor.framework.LifecycleListener;

public class AdActivityLifecycle implements LifecycleListener {
    private final AdController presenter;
    private final Activity activity;

    public AdActivityLifecycle(AdController presenter, Activity activity) {
        this.presenter = presenter;
        this.activity = activity;
    }

    @Override
    public void onStart() {
        presenter.attachActivity(activity);
    }

    @Override
    public void onStop() {
        // The controller ignores this unless the activity is the one last attached.
        presenter.detachActivity(activity);
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }
}
