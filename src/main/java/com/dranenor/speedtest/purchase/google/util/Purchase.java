package com.dranenor.speedtest.purchase.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An owned item, read from the purchase data the billing service signed.
 */
public class Purchase {

    private final String json;
    private final String sku;

    public Purchase(String json) throws JSONException {
        this.json = json;
        // Throws JSONException when productId is missing, so no Purchase exists without a SKU.
        this.sku = new JSONObject(json).getString("productId");
    }

    public String getSku() {
        return sku;
    }

    @Override
    public String toString() {
        return "Purchase: " + json;
    }
}
