/*
 * Derives a report's time zone id and offset from a test result's stored zone and date.
 */
package com.dranenor.speedtestengine.server;

import com.dranenor.speedtestengine.TestResult;

public class TestTimeZoneInfo {

    // Member instances
    private TestResult testResult;
    /**
     * True only when both zone and date exist, since the offset depends on the date.
     */
    private final boolean hasTimeZone;

    public TestTimeZoneInfo(TestResult testResult) {
        this.testResult = testResult;

        boolean hasTimeZoneObj = (this.testResult.getTimeZone() != null);
        boolean hasDate = (this.testResult.getDate() != null);
        this.hasTimeZone = hasTimeZoneObj && hasDate;
    }

    public String getTimeZoneId() {
        return !this.hasTimeZone ? "" : this.testResult.getTimeZone().getID();
    }

    /**
     * Gives the offset at the test date in seconds, so -18,000,000 ms becomes -18000. Returns -1
     * when the zone or date is missing.
     */
    public int getTimeZoneOffset() {
        if (!this.hasTimeZone) {
            return -1;
        }

        long dateLong = this.testResult.getDate().getTime();

        return this.testResult.getTimeZone().getOffset(dateLong) / 1000;
    }
}
