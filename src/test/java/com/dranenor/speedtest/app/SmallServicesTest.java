package com.dranenor.speedtest.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.app.Application;

import com.dranenor.app.ActivityTracker;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SmallServicesTest {

    @Test
    public void foregroundTrackerReportsOnlyTheFlipsOfStartedActivities() {
        final List<Boolean> flips = new ArrayList<>();
        ActivityTracker tracker = ActivityTracker.create();
        tracker.initialize(RuntimeEnvironment.getApplication());
        tracker.addListener(new ActivityTracker.StateListener() {
            @Override
            public void onStateChanged(boolean inForeground) {
                flips.add(inForeground);
            }
        });

        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        first.stop();
        second.stop();

        assertEquals(List.of(true, false), flips);
        assertFalse(tracker.isStarted());
    }

    @Test
    public void anEmulatorIsNotReportedAsRooted() {
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:9/PSR1/1:userdebug/test-keys");
        assertFalse(new TelephonyMonitor(RuntimeEnvironment.getApplication()).isRooted());
    }
}
