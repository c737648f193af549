/*
 * Exposes whether ads are enabled and lets listeners hear when that answer changes.
 */
package com.dranenor.speedtest.ads;

public interface AdManager {

    interface AdListener2
    {
        void onChanged();
    }

    boolean isAdsEnabled();
    void addListener(AdListener2 listener);
    boolean removeListener(AdListener2 listener);

}
