package com.dranenor.speedtest.userprompt;

import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportSettings;

/**
 * Combined entry point for all prompt sources. The coordinator implementing it routes each event
 * to the matching manager.
 */
public interface ReportPromptManager extends PromptManager
{
	/**
	 * Notify the Upgrade manager that some new version has come into being
	 */
	public void onNewVersion(String version);
	
	/**
	 * Will add a one time prompt
	 */
	public void onOneTimeEvent( String key, String message );
	
	
	/**
	 * Will queue the message for feedback to the user.
	 */
	public void onFeedbackMessage( String message );
	
	/**
	 * Will queue the message for feedback to the user.
	 * @param key - unique identifier for this event
	 * @param message - messaging
	 */
	public void onFeedbackMessageWithKey( String key, String message );
	
	/**
	 * Shows the lockout prompt
	 */
	public void onLockout();

    /**
     * Queues a privacy reminder prompt on the feedback queue.
     */
    public void onFeedbackRequested();

	/**
	 * Shows the background report prompt for the scheduler
	 */
	void onBackgroundReport( BackgroundReportScheduler scheduler );

    /**
     * Receive report evaluation callback to determine if we need to
     * show the user the opt-in dialog for background scanning
     */
    void onBackgroundReportEvaluated( BackgroundReportScheduler scheduler, MapStyleConfig config, BackgroundReportSettings reportSettings );
	
}
