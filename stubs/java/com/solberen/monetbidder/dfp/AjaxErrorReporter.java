// Stand-in for the bidder SDK's error reporting, which sends errors to the bidder's service (not to
// be had): it logs the error with where it happened.
package com.solberen.monetbidder.dfp;

import com.solberen.monetbidder.util.MonetLogger;

public final class AjaxErrorReporter {

    private static final MonetLogger logger = new MonetLogger("AjaxErrorReporter");

    private AjaxErrorReporter() {
    }

    public static void report(Exception e, String where) {
        logger.error(where, String.valueOf(e));
    }
}
