/*
 * Callback with no arguments, signalling that the purchase state may have changed.
 */
package com.dranenor.speedtest.purchase;

public interface PurchaseListener {

    void onStateChanged();
}
