/*
 * Lifecycle listener that, on every resume, asks the tracker to run its check and then query
 * device status; all other lifecycle callbacks do nothing.
 */
package com.dranenor.speedtest.app;

import com.dranenor.framework.LifecycleListener;
import com.weldelio.zdbbmobiletracker.OptOutTracker;

/**
 * Runs the tracker's checks each time the lifecycle resumes.
 */
public class TrackerBridge
    implements LifecycleListener
{
    private final OptOutTracker tracker;

    public TrackerBridge(OptOutTracker tracker)
    {
        this.tracker = tracker;
    }

    @Override
    public void onStart() { }

    @Override
    public void onPause() { }

    @Override
    public void onStop() {   }

    @Override
    public void onResume()
    {
        tracker.requestCheck();
        tracker.queryDeviceStatus();
    }

    @Override
    public void onDestroy() {   }
}
