/*
 * Unchecked exception; startPurchase throws it when setup has not completed.
 */
package com.dranenor.speedtest.purchase;

public class PurchaseException extends RuntimeException {

    public PurchaseException(String message) {
        super(message);
    }
}
