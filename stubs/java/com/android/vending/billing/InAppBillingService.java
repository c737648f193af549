// Stand-in for the store's in-app billing service (billing API 3), which a device reaches over IPC:
// it answers as an account that owns nothing. Billing is supported, no item is owned, and every buy
// request ends with the user having cancelled. Answers use the service's own bundle keys and codes.
package com.android.vending.billing;

import android.os.Bundle;

import java.util.ArrayList;

public class InAppBillingService {

    public static final int RESULT_OK = 0;
    public static final int RESULT_USER_CANCELED = 1;

    public int isBillingSupported(int apiVersion, String packageName, String type) {
        return RESULT_OK;
    }

    public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
        Bundle owned = new Bundle();
        owned.putInt("RESPONSE_CODE", RESULT_OK);
        owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
        owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
        return owned;
    }

    /** Store listings: none, as the stand-in store lists no items. */
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
        Bundle details = new Bundle();
        details.putInt("RESPONSE_CODE", RESULT_OK);
        details.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
        return details;
    }

    /**
     * No BUY_INTENT is given; the real service answers 0 with one and reports a cancel afterwards.
     */
    public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", RESULT_USER_CANCELED);
        return answer;
    }
}
