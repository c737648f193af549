/*
 * Wires the app's purchase manager: a GooglePurchaseManager backed by a SharedPreferences store,
 * using the shared DevMetrics logger, the analytics tracker and the config provider. Each create
 * call builds a new manager and a new store. Callers must still call initialize on the result.
 */
package com.dranenor.speedtest.purchase;

import android.content.Context;
import android.content.SharedPreferences;

import com.dranenor.speedtest.purchase.google.GooglePurchaseManager;
import com.dranenor.speedtest.purchase.google.PurchaseStore;
import com.dranenor.speedtest.purchase.google.SharedPrefsPurchaseStore;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestengine.config.ConfigProvider;

public class PurchaseManagerFactory {

    public PurchaseManager create(Context context,
                                  AnalyticsTracker analytics,
                                  SharedPreferences prefs,
                                  ConfigProvider config) {
        PurchaseStore store = new SharedPrefsPurchaseStore(prefs);
        return new GooglePurchaseManager(context,
                DevMetrics.getLogger(),
                analytics,
                store,
                config);
    }
}
