package com.dranenor.speedtestengine.reporting.bgreports;

/**
 * Sets up or tears down the periodic background jobs.
 */
public interface BackgroundReportConfig
{
    /**
     * Schedules the background jobs for the given settings
     * @param settings The latest schedule
     */
    void schedule(BackgroundReportSettings settings);

    /**
     * Remove any existing schedules
     */
    void unschedule();
}
