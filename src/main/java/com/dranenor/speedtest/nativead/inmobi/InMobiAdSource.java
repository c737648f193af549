/*
 * Reports InMobi ad events to the logger and analytics through AdEventReporter, passing a fixed
 * label to the base class.
 */
package com.dranenor.speedtest.nativead.inmobi;

import com.dranenor.speedtest.nativead.AdEventReporter;
import com.dranenor.speedtestcommon.analytics.AnalyticsTracker;
import com.dranenor.speedtestcommon.logger.Logger;

public class InMobiAdSource extends AdEventReporter {

    public InMobiAdSource(Logger logger, AnalyticsTracker analytics) {
        super(logger, analytics, "InMobi-4.5.7");
    }

}
