/*
 * Parses one details JSON object. A missing productId throws JSONException, while a missing price
 * becomes an empty string through optString.
 */
package com.dranenor.speedtest.purchase.google.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An item's store listing, as the billing service describes it.
 */
public class SkuDetails {

    private final String sku;
    private final String price;

    public SkuDetails(String json) throws JSONException {
        JSONObject o = new JSONObject(json);
        sku = o.getString("productId");
        price = o.optString("price");
    }

    public String getSku() {
        return sku;
    }

    public String getPrice() {
        return price;
    }
}
