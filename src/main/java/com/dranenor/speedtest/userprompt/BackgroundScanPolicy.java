package com.dranenor.speedtest.userprompt;

import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportSettings;

/**
 * Decides when to ask about background scanning, and records the outcomes in persisted state.
 */
public interface BackgroundScanPolicy
{
    /**
     * Returns true if the policy indicates that
     * a user prompt should be shown at this point.
     * Implementations may make state changes
     * to accomplish this.
     */
    public boolean isPromptDue( final BackgroundReportScheduler scheduler, MapStyleConfig config, BackgroundReportSettings reportSettings );

    /**
     * Records an opt-in and enables reporting on the given scheduler.
     */
    public void markEnabled( final BackgroundReportScheduler reportQueue );

    /**
     * if values were incremented cleanup and reset them
     */
    void reset();
}
