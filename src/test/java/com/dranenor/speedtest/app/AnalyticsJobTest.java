/*
 * Checks the analytics of a full test run and the routing of developer log calls, reading events
 * from the application's in-memory analytics sink. The first case launches the app, runs one test
 * and waits both for an UPLOAD_TEST event and for the server to count one end beacon. It then
 * compares session ids, result counts and the beacon fields. The second case logs through
 * DevMetrics and checks the last tracked event. event returns the first event with a given name,
 * or null.
 */
package com.dranenor.speedtest.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.Attribute;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker.TrackedEvent;
import com.dranenor.speedtestcommon.logger.DevMetrics;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsJobTest {
    private static AnalyticsTracker tracker() {
        return ((SpeedTestApplication) RuntimeEnvironment.getApplication()).getAnalyticsSink();
    }

    @Test
    public void aTestRunIsTrackedInTheSessionAndBeaconedToTheOptOutTracker() throws Exception {
        // An emulator build fingerprint, set before launch; the end beacon must still report
        // isRooted as false for it.
        ShadowBuild.setFingerprint("generic/sdk_phone_x86/generic_x86:9/PSR1/1:userdebug/test-keys");
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        host.tap(host.viewWithText("begin test"));
        // The end beacon is counted by the server, so this wait also covers its delivery, not only
        // the tracked event.
        assertTrue(host.runUntil(() -> event("UPLOAD_TEST") != null && host.server.endBeacons.get() == 1, 60000));

        String session = event("OPEN_APP").attributes.get(Attribute.SESSION_ID);
        assertNotNull(session);
        assertEquals(session, event("BEGIN_TEST").attributes.get(Attribute.SESSION_ID));
        // BEGIN_TEST carries the session id but no screen name.
        assertNull(event("BEGIN_TEST").attributes.get(Attribute.SCREEN_NAME));
        assertEquals(session, event("COMPLETE_TEST").attributes.get(Attribute.SESSION_ID));
        // The count is 0 when the test completes and 1 once it is uploaded, and the tracker keeps
        // 1 as its own attribute.
        assertEquals("0", event("COMPLETE_TEST").attributes.get(Attribute.TEST_RESULT_COUNT));
        assertEquals("1", event("UPLOAD_TEST").attributes.get(Attribute.TEST_RESULT_COUNT));
        assertEquals("1", tracker().getAttribute(Attribute.TEST_RESULT_COUNT));
        assertEquals(AppHost.DEVICE_ID, tracker().getAttribute(Attribute.DEVICE_ID));

        // Exactly one start beacon per run, while device checks may repeat.
        assertEquals(1, host.server.startBeacons.get());
        assertTrue(host.server.deviceChecks.get() >= 1);
        // an emulator is not reported as rooted
        assertEquals("false", host.server.lastEndBeacon.get("isRooted"));
        host.stop();
    }

    @Test
    public void devMessagesAreTrackedAsDevLogEvents() {
        AnalyticsTracker tracker = tracker();
        DevMetrics.logError("Reporting", "onFailure", "timeout");
        List<TrackedEvent> events = tracker.getEvents();
        // Only the newest event is checked. It must be DEV_LOG with type watch and the second
        // logError argument as DEV_INFO; the third argument is not checked.
        TrackedEvent last = events.get(events.size() - 1);
        assertEquals("DEV_LOG", last.name);
        assertEquals("watch", last.attributes.get(Attribute.DEV_LOG_TYPE));
        assertEquals("onFailure", last.attributes.get(Attribute.DEV_INFO));
    }

    private TrackedEvent event(String name) {
        for (TrackedEvent event : tracker().getEvents()) {
            if (event.name.equals(name)) {
                return event;
            }
        }
        return null;
    }
}
