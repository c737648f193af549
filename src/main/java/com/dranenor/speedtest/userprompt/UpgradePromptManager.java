package com.dranenor.speedtest.userprompt;

/**
 * Adds version notifications and prompt completion to the basic prompt manager.
 */
public interface UpgradePromptManager extends PromptManager
{
	/**
	 * Notify the Upgrade manager that some new version has come into being
	 */
	public void onNewVersion(String version);
	
	/**
	 * Notify upgrade manager that the user has interacted with an upgrade prompt
	 * @param prompt - the listener is notified only if this is the current prompt
	 */
	public void onUpgradeFinished(UpgradePrompt prompt);
}
