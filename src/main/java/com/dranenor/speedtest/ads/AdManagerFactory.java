/*
 * Builds a purchase-aware ad manager with ads allowed, so premium status alone disables them.
 */
package com.dranenor.speedtest.ads;

import com.dranenor.speedtest.purchase.PurchaseManager;

public class AdManagerFactory
{
    public AdManager createAdManager(PurchaseManager purchaseManager)
    {
        return new PurchaseAwareAdManager(purchaseManager, true);
    }
}
