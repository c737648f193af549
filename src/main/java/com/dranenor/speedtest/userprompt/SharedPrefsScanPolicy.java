/*
 * Decides, from values kept in Settings2, when to ask the user to enable background reporting. The
 * first evaluation while reporting is off records the starting state and asks at once. Later
 * evaluations ask when more milliseconds than the config's getMinZoomLevel value have passed since
 * the last disable, or when the skip counter reaches getMaxZoomLevel minus one; otherwise they add
 * one to the counter. markEnabled and reset, called after the user answers, restart the counter
 * and the time measure.
 */
package com.dranenor.speedtest.userprompt;

import com.dranenor.speedtestengine.Settings2;
import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportSettings;

public class SharedPrefsScanPolicy implements BackgroundScanPolicy
{
    private final Settings2 settings;

    // scan parameters
    private final static String BG_INITIALIZED = "backgroundScanningInitialized:Boolean";
    private final static String BG_LAST_ENABLED = "backgroundScanningEnabled:Long";
    private final static String BG_LAST_DISABLED = "backgroundScanningDisabled:Long";
    private final static String BG_SKIP_COUNT = "backgroundScanningSkipped:Integer";

    public SharedPrefsScanPolicy( Settings2 settings)
    {
        this.settings = settings;
    }
    
    private boolean initializeIfNeeded( BackgroundReportScheduler reportQueue, BackgroundReportSettings reportSettings )
    {
        boolean result = false;
        boolean initialized = settings.getBoolean(BG_INITIALIZED, false);
        if( !initialized ) {
            long now = System.currentTimeMillis();
            if( reportQueue.isEnabled() ) {
                // If bg reporting is already enabled then log that as active
                settings.putLong(BG_LAST_ENABLED, now);
            } else if( !reportQueue.hasUserOptIn() && reportSettings.isEnabledByDefault() ) {
                // not disabled and enabled by default: also log that as active
                settings.putLong(BG_LAST_ENABLED, now);
            } else if (reportQueue.hasUserOptIn() && !reportQueue.isEnabled()) {
                // disabled: log that as inactive
                settings.putLong(BG_LAST_DISABLED, now);
            }

            // Initialization happens once per stored settings, because neither reset nor
            // markEnabled clears BG_INITIALIZED.
            settings.putInt(BG_SKIP_COUNT, 0);
            settings.putBoolean(BG_INITIALIZED, true);
            result = true;
        }

        return result;
    }

    @Override
    public boolean isPromptDue( final BackgroundReportScheduler reportQueue, MapStyleConfig config, BackgroundReportSettings reportSettings )
    {
        boolean prompt = false;

        // While reporting is enabled, nothing is read or written and no prompt is due.
        if (!reportQueue.isEnabled()) {

            // check if we've not yet initialized this state machine
            if (initializeIfNeeded(reportQueue, reportSettings)) {
                prompt = true;
            } else {

                // Example for the time rule: with a value of 1000 and a disable stored 1500 ms
                // ago, the prompt is due. A disabled time of 0, the default when none is stored,
                // never qualifies.
                long disabledMs = settings.getLong(BG_LAST_DISABLED, 0L);
                long nowMs = System.currentTimeMillis();

                // prompt again once the configured time since disabling has passed
                if (config.getMinZoomLevel() > 0 &&
                        disabledMs > 0 &&
                        (nowMs - disabledMs) > config.getMinZoomLevel()) {
                    prompt = true;
                } else {
                    int skipCount = settings.getInt(BG_SKIP_COUNT, 0);
                    // Example with a value of 3: stored counts 0 and 1 become 1 and 2 without a
                    // prompt. The third evaluation finds 2 and prompts without changing the count.
                    // A value of 0 or less turns this rule off, and the count just keeps growing.
                    if (config.getMaxZoomLevel() > 0 &&
                            skipCount >= (config.getMaxZoomLevel() - 1)) {
                        prompt = true;
                    } else {
                        settings.putInt(BG_SKIP_COUNT, ++skipCount);
                    }
                }
            }
        }
        return prompt;
    }

    @Override
    public void markEnabled( final BackgroundReportScheduler reportQueue )
    {
        long nowMs = System.currentTimeMillis();
        settings.putLong(BG_LAST_ENABLED, nowMs);
        // The disabled time is also set to now, so if reporting is off later, the time rule counts
        // from this opt-in.
        settings.putLong(BG_LAST_DISABLED, nowMs);
        settings.putInt(BG_SKIP_COUNT, 0);
        reportQueue.setUserOptIn(true);
    }

    @Override
    public void reset()
    {
        // wipe it out as if it never reported as active
        settings.putLong(BG_LAST_ENABLED, -1l);

        long nowMs = System.currentTimeMillis();
        // Stamping the disabled time at the answer makes the time rule wait a full interval from
        // now before asking again.
        settings.putLong(BG_LAST_DISABLED, nowMs);
        settings.putInt(BG_SKIP_COUNT, 0);
    }

}
