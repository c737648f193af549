package com.dranenor.framework;

import android.app.Activity;

/**
 * Activity lifecycle listener whose callbacks all do nothing; subclasses override the ones they
 * need. onCreate(Activity) is the attach hook: the activity is created and its views exist.
 */
public abstract class LifecycleFragment implements ActivityLifecycleListener {

    /**
     * Empty bodies mean an override never needs to call super, since nothing here would be
     * skipped.
     */
    @Override
    public void onCreate(Activity activity) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }
}
