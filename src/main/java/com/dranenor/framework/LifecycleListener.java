/*
 * Callbacks a component receives as its host moves through start, resume, pause, stop and destroy.
 */
package com.dranenor.framework;

public interface LifecycleListener {

    public void onStart();

    public void onResume();

    public void onPause();

    public void onStop();

    public void onDestroy();

}
