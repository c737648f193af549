/*
 * Drives the whole app through AppHost from its launch, taps the Settings and About tabs by their
 * visible text, and checks the effects in app objects, in the host's server record, in preferences
 * and in the WebView. Each test calls start first, which launches MainActivity and waits for the
 * Begin text before any tab is opened. stop tears the host down after each test. The helpers read
 * the screen as AppHost's ordered list of texts, so a value is found by the label just before it.
 */
package com.dranenor.speedtest.softfacade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.dranenor.framework.ServiceLocatorProvider;
import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtestengine.ServerManager;
import com.dranenor.speedtestengine.SettingsStore;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;

import java.util.List;
import java.util.Set;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.zwanoo.android.speedtesu.R;

/** Jobs 8-11: the Settings and Info tabs from the app's start. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsInfoTest {
    private AppHost host;
    private MainActivity activity;

    @After
    public void stop() {
        // host is still null when a test fails before start has assigned it.
        if (host != null) {
            host.stop();
        }
    }

    private void start() throws Exception {
        host = new AppHost();
        activity = host.launch();
        // Waits up to 30 s for the Begin text, so the Test tab is showing before any tab is
        // tapped.
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
    }

    private void open(String tab) {
        host.tap(host.viewWithText(tab));
        // Runs the host for 500 ms so the tab switch and its fragment's views settle before the
        // next lookup.
        host.run(500);
    }

    private void runTest() throws Exception {
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        host.tap(host.viewWithText("begin test"));
        // The test counts as done once the server has handed out result id 1 and Test again shows.
        // The id is compared to the fixed value 1, so this only holds for the first test of a
        // launch.
        assertTrue(host.runUntil(() -> host.server.resultId.get() == 1 && host.viewWithText("Test again") != null, 60000));
    }

    private String shownDownload() {
        List<String> texts = host.texts();
        // The value sits right after its label, e.g. the text after "DOWNLOAD". If the label is
        // missing, indexOf gives -1, and the first text is returned instead.
        return texts.get(texts.indexOf("DOWNLOAD") + 1);
    }

    private String fullVersion() throws Exception {
        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        return info.versionName + "." + info.versionCode;
    }

    @Test
    public void serverPickedFromTheListRunsTheNextTest() throws Exception {
        start();
        ServerManager servers = SpeedTestApplication.getAppOf(activity).getTestSessionFactory();
        open("SETTINGS");
        // Picks whichever of servers 1 and 2 is not current, so the tap really changes the
        // selection: current 1 picks 2, any other current server picks 1.
        long picked = servers.getSelection().getServer().getId() == 1 ? 2 : 1;
        host.tap(host.viewWithText("Change"));
        host.run(1000);
        host.frame();
        host.tap(host.viewWithText("Stand-in " + picked));
        host.run(500);
        open("SPEED");
        runTest();
        // The result the server received last must carry the picked id in its serverid field,
        // which shows that the next test used the new selection.
        assertEquals(String.valueOf(picked), host.server.lastResult.get("serverid"));

        open("SETTINGS");
        host.tap(activity.findViewById(R.id.currentServerInfoLayout));
        assertEquals(picked, servers.getFavoriteServer().getId());
        // Auto must switch the selection mode to 1, and the city row must come to name whatever
        // server that mode chose. This can wait on a fresh choice, hence the 30 s limit.
        host.tap(host.viewWithText("Auto"));
        TextView row = activity.findViewById(R.id.cityText);
        assertTrue(host.runUntil(() -> servers.getSelection().getMode() == 1
                && row.getText().toString().equals(servers.getSelection().getServer().getName()), 30000));
    }

    @Test
    public void speedUnitChangesWhatTheTestTabShows() throws Exception {
        start();
        runTest();
        String mbps = shownDownload();
        open("SETTINGS");
        host.tap(host.viewWithText("kB/s"));
        open("SPEED");
        // The value read before the switch must be in Mbps, the starting unit.
        assertTrue(mbps, mbps.endsWith(" Mbps"));
        assertTrue(host.runUntil(() -> shownDownload().endsWith(" kB/s"), 10000));
        String kBps = shownDownload();
        // 1 Mbps is 1,000,000 bits / 8 = 125,000 bytes, i.e. 125 kB/s, so the kB/s number must be
        // 125 times the Mbps number, e.g. 12.3 Mbps gives about 1537.5 kB/s. The 0.7 tolerance
        // covers the rounding of both shown values.
        assertEquals(Double.parseDouble(mbps.split(" ")[0]) * 125, Double.parseDouble(kBps.split(" ")[0]), 0.7);
    }

    @Test
    public void settingsShowTheAddressesStoreTheOptInAndShowTheFullVersionAfterFiveQuickTaps() throws Exception {
        start();
        open("SETTINGS");
        List<String> texts = host.texts();
        // Both addresses are read with the same label-then-value lookup as shownDownload.
        assertEquals("127.0.0.1", texts.get(texts.indexOf("External IP") + 1));
        assertEquals(SettingsStore.getCachedLocalAddress(true), texts.get(texts.indexOf("Internal IP") + 1));

        BackgroundReportScheduler reports =
                ServiceLocatorProvider.getServiceLocator(activity).get("serviceRegister.BGReportManager");
        // Each tap of the opt-in toggle flips the enabled flag of the background report scheduler
        // taken from the service locator. Two taps must restore the starting state, so the test
        // holds whatever that state was.
        boolean before = reports.isEnabled();
        host.tap(activity.findViewById(R.id.userOptInToggle));
        assertEquals(!before, reports.isEnabled());
        host.tap(activity.findViewById(R.id.userOptInToggle));
        assertEquals(before, reports.isEnabled());

        TextView version = activity.findViewById(R.id.currentVersionText);
        String name = version.getText().toString();
        // Four quick taps, a 2.1 s pause, then four more: the pause must restart the count, so the
        // short name is still shown after eight taps in all.
        for (int i = 0; i < 4; i++) {
            host.tap(version);
        }
        host.run(2100);
        for (int i = 0; i < 4; i++) {
            host.tap(version);
        }
        assertEquals(name, version.getText().toString());
        // This tap is the fifth quick one in a row, so the row must switch to the full version
        // string.
        host.tap(version);
        assertEquals(fullVersion(), version.getText().toString());
    }

    @Test
    public void infoTabLoadsTheAboutPageWithItsParametersAndSendsOtherLinksOutside() throws Exception {
        start();
        open("ABOUT");
        WebView web = activity.findViewById(R.id.webview);
        // The shadow records the URL the WebView last loaded; the page is loaded some time after
        // the tab opens, hence the wait.
        assertTrue(host.runUntil(() -> shadowOf(web).getLastLoadedUrl() != null, 10000));
        Uri url = Uri.parse(shadowOf(web).getLastLoadedUrl());
        // With its query cleared, the URL must equal the about_page_url_fmt string. Set equality
        // then requires exactly these sixteen query names, no more and no fewer.
        assertEquals(activity.getString(R.string.about_page_url_fmt), url.buildUpon().clearQuery().build().toString());
        assertEquals(Set.of("inapp", "appver", "carrier", "lat", "lon", "model", "network", "osver", "device_id",
                "xpixels", "ypixels", "xdpi", "ydpi", "generalizedDpi", "generalizedSize", "orientation"),
                url.getQueryParameterNames());
        assertEquals("1", url.getQueryParameter("inapp"));
        assertEquals(fullVersion(), url.getQueryParameter("appver"));
        assertEquals(AppHost.DEVICE_ID, url.getQueryParameter("device_id"));
        // xpixels must be the display width in pixels from the activity's display metrics.
        assertEquals(String.valueOf(activity.getResources().getDisplayMetrics().widthPixels),
                url.getQueryParameter("xpixels"));

        WebViewClient client = shadowOf(web).getWebViewClient();
        // A false return means the WebView loads this link itself, so no activity starts. The link
        // on the other host returns true and goes out as an ACTION_VIEW intent with the URL
        // unchanged, even though its query has an inapp parameter.
        assertFalse(client.shouldOverrideUrlLoading(web, "https://about.example/terms?inapp=1"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        String outside = "https://other.example/page?inapp=yes";
        assertTrue(client.shouldOverrideUrlLoading(web, outside));
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(outside, view.getDataString());
    }
}
