/*
 * Covers three app services under Robolectric against AppHost's server. These are the
 * keep-screen-on window flag during a test, the reaction of the reporting manager to connectivity
 * broadcasts, and the visibility tracker together with the CLOSE_APP event when the activity
 * stops. Connectivity is faked through the connectivity manager's shadow. The manager's reaction
 * is read back from ShadowLog lines under the Reporting tag, counted by exact message.
 * keepsScreenOn reads the flag from the current activity's window.
 */
package com.dranenor.speedtest.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.WindowManager;

import com.dranenor.app.ActivityTracker;
import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SmallServicesTest {
    /**
     * Set by the two cases that need the application to reach system services or registered
     * services.
     */
    private SpeedTestApplication app;

    @Test
    public void theScreenStaysOnDuringATestAndIsLetGoAfterIt() throws Exception {
        AppHost host = new AppHost();
        host.launch();
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        assertFalse(keepsScreenOn(host));
        host.tap(host.viewWithText("begin test"));
        assertTrue(host.runUntil(() -> keepsScreenOn(host), 10000));
        // The result screen alone is not enough; the flag must also be cleared after the test.
        assertTrue(host.runUntil(() -> host.viewWithText("Test again") != null && !keepsScreenOn(host), 60000));
        host.stop();
    }

    @Test
    public void aConnectivityChangeReachesTheReportController() throws Exception {
        AppHost host = new AppHost();
        app = (SpeedTestApplication) RuntimeEnvironment.getApplication();
        host.launch();
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);

        // No active network, then a connectivity broadcast; the Reporting tag must log the suspend
        // message exactly once.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.runUntil(() -> managerLogged("Manager: Suspending after current batch") == 1, 10000));

        // Resume lines logged earlier would otherwise satisfy the check, so the count is taken
        // before reconnecting and the test waits for it to grow.
        int resumed = managerLogged("Manager: Resuming manager");
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(host.runUntil(() -> managerLogged("Manager: Resuming manager") > resumed, 10000));
        host.stop();
    }

    @Test
    public void theAppGoesToTheBackgroundAndClosesItsSessionWhenItsActivityStops() throws Exception {
        AppHost host = new AppHost();
        app = (SpeedTestApplication) RuntimeEnvironment.getApplication();
        host.launch();
        // The tracker is fetched from the application by its register key and reports started
        // while the activity is up.
        ActivityTracker visibility = app.get("serviceRegister.AppVisibilityMonitor");
        assertTrue(visibility.isStarted());
        host.stop();
        assertFalse(visibility.isStarted());
        List<com.dranenor.speedtestcommon.analytics.AnalyticsTracker.TrackedEvent> events = app.getAnalyticsSink().getEvents();
        // Stopping the host must leave CLOSE_APP as the newest tracked event.
        assertEquals("CLOSE_APP", events.get(events.size() - 1).name);
    }

    private static boolean keepsScreenOn(AppHost host) {
        // Non-zero when FLAG_KEEP_SCREEN_ON is among the window's layout flags.
        return (host.controller.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static int managerLogged(String message) {
        int n = 0;
        // ShadowLog keeps every item of the test, so the result is a running total; only exact
        // message matches count.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Reporting")) {
            n += item.msg.equals(message) ? 1 : 0;
        }
        return n;
    }
}
