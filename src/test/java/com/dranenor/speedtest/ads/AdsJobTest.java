/*
 * Drives the app's ad features end to end under Robolectric, against the server that AppHost
 * starts. runTest launches the app, checks that no banner exists before a test and runs one test
 * to the result screen. The cases then wait for the banner, for the native ad in its anchor, for
 * the tracked native-ad and remove-ads events, and for the ad-free state after a purchase. The
 * browser case builds MonetAdActivity directly, once with a URL extra and once without. The host
 * and activity fields are shared with the After method, which shuts down whatever was started.
 */
package com.dranenor.speedtest.ads;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.app.AppComponentProvider;
import com.dranenor.speedtest.app.UserPromptPurchaseManager;
import com.dranenor.speedtest.purchase.google.GooglePurchaseManager;
import com.dranenor.speedtest.purchase.google.SharedPrefsPurchaseStore;
import com.dranenor.speedtest.purchase.google.util.BillingResult;
import com.dranenor.speedtest.purchase.google.util.Purchase;
import com.dranenor.speedtest.softfacade.MainActivity;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestengine.SettingsStore;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.solberen.monetbidder.dfp.MonetAdActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;
import org.zwanoo.android.speedtesu.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Jobs 15, 16 and the bidder's ad browser, from the app's start against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AdsJobTest {

    private AppHost host;
    private MainActivity activity;

    @After
    public void stop() {
        // The browser case creates a host but never launches it, which leaves activity null, so
        // only its server is stopped there.
        if (activity != null) {
            host.stop();
        } else if (host != null) {
            host.server.stop();
        }
    }

    /** Launches the app, checks no banner shows yet, taps Begin and waits for the result screen. */
    private void runTest() throws Exception {
        host = new AppHost();
        activity = host.launch();
        assertTrue(host.runUntil(() -> host.viewWithText("begin test") != null, 30000));
        // The banner view is looked up by id and is absent before the first test completes.
        assertNull(banner());
        host.tap(host.viewWithText("begin test"));
        assertTrue(host.runUntil(() -> host.viewWithText("Test again") != null, 60000));
    }

    private PublisherAdView banner() {
        return activity.findViewById(com.dranenor.appcommon.R.id.adContent);
    }

    private ViewGroup nativeAnchor() {
        return activity.findViewById(R.id.native_ad_anchor);
    }

    /**
     * Builds "name:value" strings for events whose name starts with prefix, in the sink's order,
     * so a whole sequence can be compared as one string; a missing attribute prints as null.
     */
    private List<String> events(String prefix, AnalyticsTracker.Attribute attribute) {
        List<String> found = new ArrayList<>();
        for (AnalyticsTracker.TrackedEvent e : SpeedTestApplication.getAppOf(activity).getAnalyticsSink().getEvents()) {
            if (e.name.startsWith(prefix)) {
                found.add(e.name + ":" + e.attributes.get(attribute));
            }
        }
        return found;
    }

    @Test
    public void bannerShowsTheRequestBuiltFromTheConfigAfterATest() throws Exception {
        runTest();
        // Waiting for isShown and a recorded request ensures the banner has been asked to load
        // before its request is read.
        assertTrue(host.runUntil(() -> banner() != null && banner().isShown()
                && banner().getLastAdRequest() != null, 10000));
        assertEquals("/1234/standin/banner", banner().getAdUnitId());
        assertEquals("standin", banner().getLastAdRequest().getCustomTargeting().getString("stSite"));
        // The default screen is under 320x592 dp: no native ad.
        assertEquals(0, nativeAnchor().getChildCount());
    }

    /**
     * Sets a screen larger than 320x592 dp, so the native ad is placed.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void nativeResultAdComesThroughTheConfiguredWaterfall() throws Exception {
        runTest();
        assertTrue(host.runUntil(() -> nativeAnchor().getChildCount() > 0, 10000));
        // networks="im,pn,xx,dfp": InMobi has no fill, PubNative fails, xx is skipped, DFP fills.
        assertEquals("[FETCH_NATIVE_AD_BEGIN:Casc, FETCH_NATIVE_AD_BEGIN:InMobi-4.5.7, "
                        + "FETCH_NATIVE_AD_FAILURE:InMobi-4.5.7, FETCH_NATIVE_AD_BEGIN:PubNative, "
                        + "FETCH_NATIVE_AD_FAILURE:PubNative, FETCH_NATIVE_AD_BEGIN:Dfp, FETCH_NATIVE_AD_OK:Dfp, "
                        + "FETCH_NATIVE_AD_OK:Casc]",
                events("FETCH_NATIVE_AD", AnalyticsTracker.Attribute.NATIVE_AD_NETWORK).toString());
        // The native ad is the PublisherAdView held as the first child of adFrame inside the
        // anchor.
        ViewGroup frame = nativeAnchor().findViewById(R.id.adFrame);
        assertTrue(frame.isShown());
        assertNotNull(((PublisherAdView) frame.getChildAt(0)).getLastAdRequest());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void removeAdsEndsUnpaidAndOnlyAPurchaseTurnsAdsOff() throws Exception {
        runTest();
        assertTrue(host.runUntil(() -> banner() != null && nativeAnchor().getChildCount() > 0, 10000));
        host.tap(host.viewWithText("Remove ads"));
        // The failed purchase is tracked asynchronously, so the test waits for any REMOVE_ADS
        // event. It then matches the single failure and checks that premium stays off and that
        // every ad and the button stay.
        assertTrue(host.runUntil(() -> !events("REMOVE_ADS", AnalyticsTracker.Attribute.MESSAGE).isEmpty(), 10000));
        assertEquals("[REMOVE_ADS_FAILURE:PurchaseFail:feature.ad_free:1:Unable to buy item.]",
                events("REMOVE_ADS", AnalyticsTracker.Attribute.MESSAGE).toString());
        AppComponentProvider app = SpeedTestApplication.getAppOf(activity);
        assertFalse(app.getPurchaseManager().isPremium());
        assertNotNull(banner());
        assertEquals(1, nativeAnchor().getChildCount());
        assertNotNull(host.viewWithText("Remove ads"));

        // The test's own call: a store purchase of the ad-free item reaching the app's manager.
        Field delegate = UserPromptPurchaseManager.class.getDeclaredField("delegate");
        // delegate is not accessible from here, so reflection unwraps the GooglePurchaseManager
        // behind the app's manager and hands it a billing result with code 0 for feature.ad_free.
        delegate.setAccessible(true);
        ((GooglePurchaseManager) delegate.get(app.getPurchaseManager())).onPurchaseFinished(
                new BillingResult(0, "Success."), new Purchase("{\"productId\":\"feature.ad_free\"}"));
        // A successful purchase must remove the banner, the native ad and the Remove ads button,
        // and must store the ad-free flag in the settings prefs.
        assertTrue(host.runUntil(() -> banner() == null && nativeAnchor().getChildCount() == 0
                && host.viewWithText("Remove ads") == null, 10000));
        assertTrue(new SharedPrefsPurchaseStore(SettingsStore.getPrefs(activity)).isAdFree());
    }

    @Test
    public void adBrowserOpensItsUrlAndFinishesWithoutOne() throws Exception {
        host = new AppHost();
        String url = host.server.baseUrl() + "/ad";
        // The URL points at the host's server, and the browser reads it from the browser_url
        // extra.
        MonetAdActivity browser = Robolectric.buildActivity(MonetAdActivity.class,
                new Intent().putExtra("browser_url", url)).setup().get();
        assertFalse(browser.isFinishing());
        ViewGroup content = (ViewGroup) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        // The WebView is found by position, as the second child of the first child of the content
        // root, so a layout change breaks this lookup.
        WebView web = (WebView) ((ViewGroup) content.getChildAt(0)).getChildAt(1);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // With no browser_url extra, the activity finishes during setup.
        assertTrue(Robolectric.buildActivity(MonetAdActivity.class).setup().get().isFinishing());
    }
}
