/*
 * Runs the whole app through AppHost and its server, from launch to a finished speed test, and
 * checks what that test leaves behind. runTest is the shared path: it waits for Begin, taps it and
 * runs the host clock until the presenter reaches the Result phase with a positive result id. It
 * calls a caller's sample on every poll, so a test can record values that exist only while the
 * test runs, such as the needle's target. Tests then check the new database row, the fields posted
 * to the server, the texts on screen, the share intents and the gauge drag. stop runs after each
 * test and needs host to have been set by launch or by the test itself.
 */
package com.dranenor.speedtest.softfacade.style;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TabHost;

import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.softfacade.MainActivity;
import com.dranenor.speedtest.softfacade.fragments.CoverageFragment;
import com.dranenor.speedtest.softfacade.fragments.InfoFragment;
import com.dranenor.speedtest.softfacade.fragments.SpeedTestFragment;
import com.dranenor.speedtest.softfacade.fragments.ToolsFragment;
import com.dranenor.speedtest.softfacade.gauge.DampedValue;
import com.dranenor.speedtest.softfacade.manage.EasterEggManager;
import com.dranenor.speedtest.ui.SpeedFormatter;
import com.dranenor.speedtest.ui.fragments.BaseScreenFragment;
import com.dranenor.speedtestengine.ServerRepository;
import com.dranenor.speedtestengine.SpeedUnit;
import com.dranenor.speedtestengine.TestResult;
import com.dranenor.speedtestengine.TestResultCursor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.robolectric.shadows.ShadowAlertDialog;
import org.zwanoo.android.speedtesu.R;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

/** The app from its start: tabs, a speed test on the Test tab, sharing its result, the easter egg. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TestTabTest {
    private AppHost host;
    private MainActivity activity;

    @After
    public void stop() {
        host.stop();
    }

    private void launch() throws Exception {
        host = new AppHost();
        activity = host.launch();
    }

    private AbstractSpeedTestFragment testTab() {
        // Finds the Test tab's fragment by its tag "Test" and casts it to
        // AbstractSpeedTestFragment; the result is null until that fragment has been added.
        return (AbstractSpeedTestFragment) activity.getSupportFragmentManager().findFragmentByTag("Test");
    }

    /**
     * Taps Begin once it shows and runs until the result is on screen with the id the server gave
     * it, calling `sample` all along.
     */
    private TestResult runTest(Callable<?> sample) throws Exception {
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        host.tap(host.viewWithText("begin test"));
        final SpeedTestApplication app = SpeedTestApplication.instance;
        // The sample is evaluated first in each check, so it runs on every poll, and a sample
        // returning null keeps the wait going until the 60 s limit. The result must also carry an
        // id above zero, the id the server gave it.
        assertTrue(host.runUntil(() -> sample.call() != null
                && app.getSoftFacade().getPhase() == SpeedTestFragment.TestPhase.Result
                && app.getTestRunner().getResult().getResultId() > 0, 60000));
        // A further 500 ms of host time lets the result screen settle before the caller reads it.
        host.run(500);
        return app.getTestRunner().getResult();
    }

    private static int rowCount() {
        // Counts the rows of the date-ordered results query and closes the cursor, so no cursor
        // stays open between the counts before and after a test.
        Cursor rows = new ServerRepository().queryResults("date", true).getCursor();
        int count = rows.getCount();
        rows.close();
        return count;
    }

    @Test
    public void theFiveTabsOpenTheirScreens() throws Exception {
        launch();
        // The server search ends first: threads of a stopped app run on here, into the next test's app.
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        String[] tags = {"Results", "Coverage", "Tools", "Info", "Test"};
        // index gives each tag's position in the tab widget. Test is tab 0 and is visited last, so
        // every other tab is opened from a different tab and the loop ends back on Test.
        int[] index = {1, 2, 3, 4, 0};
        Class<?>[] screens = {BaseScreenFragment.class, CoverageFragment.class, ToolsFragment.class,
                InfoFragment.class, SpeedTestFragment.class};
        assertEquals(5, tabs.getTabWidget().getTabCount());
        for (int i = 0; i < tags.length; i++) {
            host.tap(tabs.getTabWidget().getChildTabViewAt(index[i]));
            final String tag = tags[i];
            // A tab counts as open once its fragment exists, is resumed and its view is shown; the
            // tag serves as the failure message.
            assertTrue(tag, host.runUntil(() -> {
                Fragment shown = activity.getSupportFragmentManager().findFragmentByTag(tag);
                return shown != null && shown.isResumed() && shown.getView().isShown();
            }, 5000));
            assertSame(screens[i], activity.getSupportFragmentManager().findFragmentByTag(tag).getClass());
            assertEquals(tag, tabs.getCurrentTabTag());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void beginRunsATestThatIsSavedPostedAndShownInTheChosenUnit() throws Exception {
        launch();
        int rowsBefore = rowCount();
        // The angle the draw thread's gauge is told to move the needle to (no surface draws here).
        Field target = DampedValue.class.getDeclaredField("target");
        target.setAccessible(true);
        float[] needle = {-120f};
        TestResult result = runTest(() -> needle[0] = Math.max(needle[0], target.getFloat(testTab().gaugeValues)));

        assertEquals(host.server.resultId.get(), result.getResultId());
        // Measured speeds and byte totals are accepted when they lie strictly between half and
        // twice what the server's endpoints report.
        assertWithinTwice(host.server.download.bytesPerSecond(), result.getDownload());
        assertWithinTwice(host.server.upload.bytesPerSecond(), result.getUpload());
        assertTrue(result.getLatency() > 0);
        assertTrue("needle " + needle[0], needle[0] > 0);

        assertEquals(2, result.getServerId()); // latency less rank
        // Exactly one row must have been added, and the first row of the date-ordered query must
        // be this result, matched by id, with byte totals within a factor of two of the server's
        // counts.
        assertEquals(rowsBefore + 1, rowCount());
        TestResultCursor rows = new ServerRepository().queryResults("date", true);
        rows.getCursor().moveToFirst();
        assertEquals(result.getResultId(), rows.getResultId());
        assertWithinTwice(host.server.download.bytes(), rows.getDownloadBytes());
        assertWithinTwice(host.server.upload.bytes(), rows.getUploadBytes());
        rows.getCursor().close();

        // The tr field of the posted result is a JSON array of route hops, and its first hop's ip
        // must be 127.0.0.1.
        JSONArray route = new JSONArray(host.server.lastResult.get("tr"));
        assertEquals("127.0.0.1", route.getJSONObject(0).getString("ip"));
        assertNotNull(host.server.lastResult.get("trLatencyN")); // the route reached the server

        List<String> texts = host.texts();
        // Texts are matched exactly against speed(), which formats with the app's own
        // SpeedFormatter, in Mbps before the unit changes.
        assertTrue(texts.toString(), texts.contains(result.getLatency() + " ms"));
        assertTrue(texts.toString(), texts.contains(speed(result.getDownload(), SpeedUnit.Mbps)));
        assertTrue(texts.toString(), texts.contains(speed(result.getUpload(), SpeedUnit.Mbps)));

        // Speed unit kB/s from the Settings tab, then back to the Test tab.
        TabHost tabs = (TabHost) activity.findViewById(android.R.id.tabhost);
        // Tab 3 offers the kB/s choice. The application's unit must become kBps before the test
        // returns to tab 0, the Test tab, where the same download and upload must then show in
        // kB/s.
        host.tap(tabs.getTabWidget().getChildTabViewAt(3));
        assertTrue(host.runUntil(() -> host.viewWithText("kB/s") != null, 5000));
        host.tap(host.viewWithText("kB/s"));
        assertTrue(host.runUntil(() -> SpeedTestApplication.instance.getSpeedUnit() == SpeedUnit.kBps, 5000));
        host.tap(tabs.getTabWidget().getChildTabViewAt(0));
        assertTrue(host.runUntil(() -> host.texts().contains(speed(result.getDownload(), SpeedUnit.kBps)), 5000));
        assertTrue(host.texts().contains(speed(result.getUpload(), SpeedUnit.kBps)));
        // The tab came back with the result ad, and Test again runs the next test.
        assertTrue(((ViewGroup) activity.findViewById(R.id.native_ad_anchor)).getChildCount() > 0);
        long first = result.getResultId();
        host.tap(host.viewWithText("Test again"));
        // The server's result counter reaching first + 1 shows that Test again posted a second
        // result.
        assertTrue(host.runUntil(() -> host.server.resultId.get() == first + 1, 60000));
    }

    private static void assertWithinTwice(long expected, long actual) {
        // The bounds are strict and use integer division: expected 1000 accepts 501 to 1999, and
        // expected 0 accepts nothing.
        assertTrue(actual + " vs " + expected, actual > expected / 2 && actual < expected * 2);
    }

    private String speed(long bytesPerSecond, SpeedUnit unit) {
        SpeedFormatter formatter = new SpeedFormatter(activity.getResources());
        // Builds the exact shown text, the number, a space, then the unit label, so the checks
        // follow the formatter's own rounding.
        return formatter.formatSpeed(bytesPerSecond, unit) + " " + formatter.unitLabel(unit);
    }

    @Test
    public void aConfigWithoutServersShowsTheNetworkError() throws Exception {
        host = new AppHost();
        // The flag is set before launch so the config reply the app reads at start has no servers.
        // The Test tab must then show network_communication_issues, and the presenter must be in
        // the Error phase.
        host.server.withServers = false;
        activity = host.launch();
        String error = activity.getString(R.string.network_communication_issues);
        assertTrue(host.runUntil(() -> host.viewWithText(error) != null, 30000));
        assertSame(SpeedTestFragment.TestPhase.Error, SpeedTestApplication.instance.getSoftFacade().getPhase());
    }

    @Test
    public void shareSendsTheResultIdAndWithoutAnIdGivesFeedback() throws Exception {
        launch();
        TestResult result = runTest(() -> true);
        host.tap(testTab().shareButton);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(String.valueOf(result.getResultId())));

        // With the result id set to 0, a share tap must start no activity and instead show an
        // alert with sharing_failed_message.
        result.setResultId(0);
        host.tap(testTab().shareButton);
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        assertTrue(host.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000));
        assertEquals(activity.getString(R.string.sharing_failed_message),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void draggingTheResultGaugeDownShowsAnEggFrame() throws Exception {
        launch();
        runTest(() -> true);
        AbstractSpeedTestFragment tab = testTab();
        // full is 244 dp in pixels. A drag of half that must put the gauge markers' current value
        // at exactly full / 2. The full drag must then show the placeholder holding one child.
        int full = SpeedTestApplication.dpToPx(244);
        int frame = EasterEggManager.getInstance().getFrameIndex();
        int[] at = new int[2];
        tab.gaugeLayout.getLocationInWindow(at);
        touch(MotionEvent.ACTION_DOWN, at, 0);
        touch(MotionEvent.ACTION_MOVE, at, full / 2);
        assertTrue(host.runUntil(() -> tab.gaugeMarkers.valueAt(SystemClock.elapsedRealtime()) == full / 2, 2000));
        touch(MotionEvent.ACTION_MOVE, at, full);
        assertTrue(host.runUntil(() -> tab.placeholderLayout.isShown() && tab.placeholderLayout.getChildCount() == 1, 5000));

        // Release must bring the markers back to 0, hide the placeholder and advance the
        // EasterEggManager frame index by one from its value before the drag.
        touch(MotionEvent.ACTION_UP, at, full);
        assertTrue(host.runUntil(() -> tab.gaugeMarkers.valueAt(SystemClock.elapsedRealtime()) == 0, 2000));
        assertFalse(tab.placeholderLayout.isShown());
        assertEquals(frame + 1, EasterEggManager.getInstance().getFrameIndex());
    }

    private void touch(int action, int[] at, int down) {
        long now = SystemClock.uptimeMillis();
        // Each event lands 50 px right of and 20 px plus the drag distance below the gauge's
        // top-left corner in the window, with down and event time both now. 100 ms of host time
        // then lets the views react.
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, action, at[0] + 50, at[1] + 20 + down, 0));
        host.run(100);
    }
}
