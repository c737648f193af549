/*
 * Keeps the ad-free flag as one boolean preference, which defaults to false when it is absent.
 */
package com.dranenor.speedtest.purchase.google;

import android.content.SharedPreferences;

public class SharedPrefsPurchaseStore implements PurchaseStore {

    private SharedPreferences prefs;

    public SharedPrefsPurchaseStore(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    @Override
    public boolean isAdFree() {
        return prefs.getBoolean("purchase/feature.ad_free", false);
    }

    @Override
    public void setAdFree(boolean value) {
        // commit writes synchronously, so the flag is saved before setPremium continues.
        prefs.edit().putBoolean("purchase/feature.ad_free", value).commit();
    }
}
