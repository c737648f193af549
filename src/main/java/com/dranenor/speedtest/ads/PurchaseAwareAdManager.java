/*
 * Reports ads as enabled when the user is not premium and the constructor flag allows ads. It
 * tells listeners when that answer flips, by caching the last answer and comparing it on each
 * purchase state change. Listeners are called only on a real change.
 */
package com.dranenor.speedtest.ads;

import com.dranenor.framework.SnapshotListenerSet;
import com.dranenor.speedtest.purchase.PurchaseListener;
import com.dranenor.speedtest.purchase.PurchaseManager;

import java.util.List;

public class PurchaseAwareAdManager implements AdManager, PurchaseListener
{

    private final PurchaseManager purchaseManager;
    private final boolean adsAllowed;
    private final ListenerList listeners = new ListenerList();

    /**
     * The last answer seen; onStateChanged compares against it so repeated purchase events with no
     * effect send no notification.
     */
    private boolean adsEnabled;

    public PurchaseAwareAdManager(PurchaseManager purchaseManager, boolean adsAllowed)
    {
        this.purchaseManager = purchaseManager;
        this.adsAllowed = adsAllowed;
        // Seeded from the current premium status, so the first onStateChanged notifies only on an
        // actual change.
        this.adsEnabled = isAdsEnabled();
    }

    public boolean isAdsEnabled()
    {
        return !purchaseManager.isPremium() && adsAllowed;
    }

    public void addListener(AdListener2 listener) {
        listeners.addListener(listener);
    }

    public boolean removeListener(AdListener2 listener) {
        return listeners.removeListener(listener);
    }

    @Override
    public void onStateChanged() {
        // Listeners run before adsEnabled is updated. isAdsEnabled reads the purchase manager
        // directly, so a listener that calls it already sees the new value.
        if (adsEnabled != isAdsEnabled()) {
            listeners.notifyChanged();
            adsEnabled = isAdsEnabled();
        }
    }

    /**
     * Notification walks a list taken with acquireSnapshot. The finally block hands it back
     * through releaseSnapshot even if a listener throws.
     */
    private class ListenerList extends SnapshotListenerSet.ListSnapshot<AdManager.AdListener2> {
        public ListenerList() {
            super(false);
        }

        public void notifyChanged() {
            List<AdManager.AdListener2> list = acquireSnapshot();
            try {
                for (int i = 0; i < list.size(); ++i) {
                    list.get(i).onChanged();
                }
            } finally {
                releaseSnapshot(list);
            }
        }
    }

}
