/*
 * Ignores both calls, so where the loader picks it no jobs are scheduled.
 */
package com.dranenor.speedtestengine.reporting.bgreports;

public class NoOpScheduler implements BackgroundReportConfig
{
    @Override
    public void schedule(BackgroundReportSettings settings)
    {

    }

    @Override
    public void unschedule()
    {

    }
}
