package com.dranenor.speedtest.purchase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.dranenor.framework.HandlerTaskExecutor;
import com.dranenor.speedtest.ads.PurchaseAwareAdManager;
import com.dranenor.speedtest.app.ConfigRepository;
import com.dranenor.speedtest.purchase.google.SharedPrefsPurchaseStore;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.analytics.AppsFlyerSettings;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The remove-ads purchase through the app's billing helper, against the store that owns nothing. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RemoveAdsPurchaseTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("purchase", Context.MODE_PRIVATE);
    private final AnalyticsTracker analytics = new AnalyticsTracker(new AppsFlyerSettings(null));

    private PurchaseManager createManager() {
        return new PurchaseManagerFactory().create(app, analytics, prefs,
                new ConfigRepository(new HandlerTaskExecutor()));
    }

    @Test
    public void purchaseOnTheUnpaidStoreEndsUnpaidAndAdsStayOn() {
        PurchaseManager purchases = createManager();
        purchases.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(purchases.isPurchaseSupported());
        assertFalse(purchases.isPremium());

        purchases.startPurchase(Robolectric.buildActivity(Activity.class).setup().get());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(purchases.isPremium());
        assertEquals(PurchaseManager.PurchaseState.IDLE, purchases.getState());
        assertTrue(new PurchaseAwareAdManager(purchases, true).isAdsEnabled());
        List<AnalyticsTracker.TrackedEvent> events = analytics.getEvents();
        assertEquals("REMOVE_ADS_FAILURE", events.get(events.size() - 1).name);
    }

    @Test
    public void storedPremiumFlagTurnsAdsOffUntilTheStoreSaysNothingIsOwned() {
        new SharedPrefsPurchaseStore(prefs).setAdFree(true);
        PurchaseManager purchases = createManager();
        assertTrue(purchases.isPremium());
        assertFalse(new PurchaseAwareAdManager(purchases, true).isAdsEnabled());

        purchases.initialize();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(purchases.isPremium());
        assertFalse(new SharedPrefsPurchaseStore(prefs).isAdFree());
    }
}
