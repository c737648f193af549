/*
 * Reads and writes the single ad-free flag that the purchase manager caches.
 */
package com.dranenor.speedtest.purchase.google;

public interface PurchaseStore {

    boolean isAdFree();

    void setAdFree(boolean value);
}
