/*
 * Adds creation and finish callbacks, the first taking the created activity, to the basic
 * lifecycle callbacks.
 */
package com.dranenor.framework;

import android.app.Activity;

public interface ActivityLifecycleListener extends LifecycleListener {

    public void onCreate(Activity activity);

    public void onFinish();

}
