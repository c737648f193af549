package com.dranenor.speedtest.purchase.google.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The items the account owns, with the store listing of each.
 */
public class Inventory {

    /**
     * Keyed by SKU; a second purchase or listing for the same SKU replaces the first.
     */
    private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();
    private final Map<String, SkuDetails> skuDetails = new HashMap<String, SkuDetails>();

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /** Null for an item the account doesn't own. */
    public SkuDetails getSkuDetails(String sku) {
        return skuDetails.get(sku);
    }

    /**
     * Package-private, so only this package fills an inventory.
     */
    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addSkuDetails(SkuDetails details) {
        skuDetails.put(details.getSku(), details);
    }
}
