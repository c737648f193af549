package com.dranenor.speedtest.purchase;

import android.app.Activity;
import android.content.Intent;

/**
 * Interface to the platform specific (i.e. Google Play, Amazon) in-app
 * purchase helpers. Currently only designed to support a premium purchase
 * with the assumption that lists of SKU and products sets are managed by
 * the implementation.
 */
public interface PurchaseManager {

    /**
     * State of the purchase system. Note the PREPARING state does not
     * imply that a purchase is in progress, only that it will start
     * eventually.
     */
    enum PurchaseState {
        /**
         * No flow, or a finished one.
         */
        IDLE,
        PREPARING,
        IN_PROGRESS
    }

    /**
     * Register for purchase state change notifications.
     */
    void addListener(PurchaseListener listener);

    /**
     * Unregister a listener.
     */
    boolean removeListener(PurchaseListener listener);

    /**
     * Get the current state of the purchase system.
     */
    PurchaseState getState();

    /**
     * Completes the initialization of the purchase manager. This must be
     * called before any other methods are called. The implementation may
     * call listeners within this method.
     */
    void initialize();

    /**
     * Notification that the purchase manager is no longer in the active
     * state.
     */
    void onPause(Activity activity);

    /**
     * Notification that the purchase manager is once more in an active
     * state.
     */
    void onResume(Activity activity);

    /**
     * Begin the  purchase process, if already in the process the
     * call is ignored.
     */
    void startPurchase(Activity activity);

    /**
     * Indicates if the device supports in-app purchasing.
     */
    boolean isPurchaseSupported();

    /**
     * Checks if premium has been purchased. The implementation should ensure
     * this value remains correct over the lifetime of the PurchaseManager
     * object. For example if using SharedPreferences, this would be loaded at
     * creation time but overwritten when a revocation is discovered.
     */
    boolean isPremium();

    /**
     * Pass onActivityResult calls to the purchase engine.
     */
    boolean handleActivityResult(int requestCode, int resultCode, Intent data);

}
