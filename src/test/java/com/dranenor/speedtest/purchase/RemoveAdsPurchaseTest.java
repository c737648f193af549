/*
 * Checks that the purchase manager trusts a stored ad-free flag only until initialize hears back
 * from the store. Before that isPremium is true; afterwards it turns false and the flag is cleared
 * in the prefs.
 */
package com.dranenor.speedtest.purchase;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import com.dranenor.host.AppHost;
import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.purchase.google.SharedPrefsPurchaseStore;
import com.dranenor.speedtestengine.SettingsStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.experimental.LazyApplication;
import org.robolectric.annotation.experimental.LazyApplication.LazyLoad;

/** The purchase check at a start: the store's "nothing owned" answer overrides a stored premium flag. */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyLoad.ON)
public class RemoveAdsPurchaseTest {

    @Test
    public void storedPremiumFlagHoldsOnlyUntilTheStoreSaysNothingIsOwned() throws Exception {
        // The host is not launched; it provides the server and runUntil, and only its server is
        // stopped at the end.
        AppHost host = new AppHost();
        SpeedTestApplication app = (SpeedTestApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = SettingsStore.getPrefs(app);
        new SharedPrefsPurchaseStore(prefs).setAdFree(true);
        // The purchase manager as the app builds it at its start, over the stored flag.
        final PurchaseManager purchases = new PurchaseManagerFactory().create(app, app.getAnalyticsSink(),
                prefs, app.getConfigStore());
        assertTrue(purchases.isPremium());

        purchases.initialize();
        // initialize answers later, so the test polls for isPremium to drop.
        assertTrue(host.runUntil(() -> !purchases.isPremium(), 10000));
        // A fresh store over the same prefs shows that the flag was written back, not just held in
        // memory.
        assertFalse(new SharedPrefsPurchaseStore(prefs).isAdFree());
        host.server.stop();
    }
}
