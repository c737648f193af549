package com.dranenor.speedtest.userprompt;

import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportSettings;

/**
 * Holds the single pending background prompt and passes the user's answer to the scan policy.
 */
public interface BackgroundPromptManager extends PromptManager
{

    /**
     * Evaluate whether the background report prompt is due.
     * @note Evaluation can lead to the policy making followup
     * changes in its state, so even if no prompt is shown there
     * may still be state effects
     */
    public void onBackgroundReportEvaluated( final BackgroundReportScheduler scheduler, MapStyleConfig config, BackgroundReportSettings reportSettings );

	/**
	 * Shows the background report prompt for the scheduler
	 */
	public void onBackgroundReport( final BackgroundReportScheduler scheduler );

	/**
	 * Notify background manager that user has finished with a prompt
	 * interaction
	 */
	public void onPromptFinished(BackgroundPrompt prompt);
}
