// Stand-in for the bidder SDK's event tracking, which sends ad events to the bidder's service (not to
// be had): it logs the event with the ad's URL.
package com.solberen.monetbidder.dfp;

import com.solberen.monetbidder.util.MonetLogger;

public final class AdTracker {

    private static final MonetLogger logger = new MonetLogger("AdTracker");

    private AdTracker() {
    }

    public static void track(String url, String event) {
        logger.info(event, String.valueOf(url));
    }
}
