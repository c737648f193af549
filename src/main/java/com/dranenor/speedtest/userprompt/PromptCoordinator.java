/*
 * Merges five prompt managers into one prompt source with a fixed priority: lockout, feedback
 * queue, one-time, upgrade, then background report. Incoming events are forwarded to the matching
 * manager. All managers share one internal listener, and whenever any of them changes, the
 * coordinator recomputes the highest-priority current prompt. It notifies its own listener only if
 * that prompt differs from the one it held. A presenter attached here therefore sees one prompt at
 * a time, and a lower-priority prompt surfaces again once the higher ones are gone.
 */
package com.dranenor.speedtest.userprompt;

import com.dranenor.speedtestengine.config.MapStyleConfig;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportScheduler;
import com.dranenor.speedtestengine.reporting.bgreports.BackgroundReportSettings;

public class PromptCoordinator implements ReportPromptManager
{
	private Listener listener;
	private final Listener managerListener;
	private Prompt currentPrompt;
	private final NativeLibsErrorPrompter    lockoutManager;
	
	private final MessagePromptQueue feedbackManager;
    private final OneTimePromptManager oneTimeManager;
	private final UpgradePromptManager upgradeManager;
	private final BackgroundPromptManager backgroundManager;

	public PromptCoordinator( NativeLibsErrorPrompter lockoutManager,
			                  MessagePromptQueue feedbackHelper,
			                  OneTimePromptManager oneTimeManager,
			                  UpgradePromptManager upgradeManager,
			                  BackgroundPromptManager backgroundManager)
	{
		this.managerListener = new ManagerListener();
		
		// Every manager is required; a null one fails here with NullPointerException before any
		// listener is registered.
		if( lockoutManager == null ) {
			throw new NullPointerException("lockout prompt manager is null");
		}
		if( feedbackHelper == null ) {
			throw new NullPointerException("feedback prompt manager is null");
		}
        if( oneTimeManager == null ) {
            throw new NullPointerException("one time prompt manager is null");
        }
		if( upgradeManager == null ) {
			throw new NullPointerException("upgrade prompt manager is null");
		}
        if( backgroundManager == null ) {
            throw new NullPointerException("background report prompt manager is null");
        }

		this.lockoutManager  = lockoutManager;
		this.feedbackManager = feedbackHelper;
		this.oneTimeManager = oneTimeManager;
		this.upgradeManager  = upgradeManager;
		this.backgroundManager = backgroundManager;
		// Registering also computes the initial current prompt, so prompts the managers already
		// hold are picked up. No listener is set yet, so nobody is notified.
		registerListeners();
	}
	
	@Override
	public void setListener(Listener listener)
	{
		this.listener = listener;
	}
	
	@Override
	public void clearListener()
	{
		listener = null;	
	}
	
	@Override
	public Prompt getCurrentPrompt()
	{
		return currentPrompt;
	}
			
	@Override
	public void onNewVersion(String version) 
	{
		upgradeManager.onNewVersion(version);	
	}

    @Override
    public void onOneTimeEvent(String key, String message) {
        oneTimeManager.enqueue(key, message);
    }

	@Override
	public void onFeedbackMessage(String message) 
	{
		// Messages without a key are queued under a null key.
		feedbackManager.enqueue(null, message);	
	}

	@Override
	public void onFeedbackMessageWithKey(String key, String message) 
	{
		feedbackManager.enqueue(key, message);
	}

	@Override
	public void onLockout() {		
		lockoutManager.showError();		
	}

    @Override
    public void onFeedbackRequested()
    {
        // The privacy reminder is given the feedback queue and added to it, so it competes at the
        // feedback priority level.
        final PrivacyReminderPrompt reminderPrompt = new PrivacyReminderPrompt( feedbackManager);
        feedbackManager.addPrompt(reminderPrompt);
    }

    @Override
    public void onBackgroundReportEvaluated( BackgroundReportScheduler scheduler, MapStyleConfig config, BackgroundReportSettings settings )
    {
        backgroundManager.onBackgroundReportEvaluated( scheduler, config, settings);
    }

    @Override
    public void onBackgroundReport( BackgroundReportScheduler scheduler)
    {
        backgroundManager.onBackgroundReport( scheduler);
    }

    private void registerListeners()
	{
		upgradeManager.setListener(managerListener);
        oneTimeManager.setListener(managerListener);
		feedbackManager.setListener(managerListener);
		lockoutManager.setListener(managerListener);
        backgroundManager.setListener(managerListener);

		updateCurrentPrompt();
	}
	
	/**
	 * assumes that the priority is quite linear from the perspective of what 
	 * happens if a lower priority prompt was already shown and higher priority
	 * is shown next and then the higher priority proceeds to finish without then
	 * asking the much lower priority.  unlikely, but possible
	 * @return <code>true</code> if the current prompt changed
	 */
	private boolean updateCurrentPrompt()
	{
		boolean changed = false;
		Prompt prompt = findHighestPriorityPrompt();
		if( prompt == null ) {
			if( currentPrompt != null ) {
				currentPrompt = null;			
				changed = true;
			}
		} else if ( !prompt.equals(currentPrompt) ) {
			// Prompts are compared with equals. BackgroundPrompt and UpgradePrompt do not override
			// it, so for them a new prompt object counts as a change even when its content is the
			// same.
			currentPrompt = prompt;			
			changed = true;
		}
		
		return changed;
	}
	
	private Prompt findHighestPriorityPrompt()
	{
		// A non-null prompt from a higher manager hides all lower ones. For example, a pending
		// upgrade prompt is not returned while the feedback queue has a prompt.
		Prompt prompt = lockoutManager.getCurrentPrompt();
		
		if( prompt == null ) {
			prompt = feedbackManager.getCurrentPrompt();
			if( prompt == null ) {
                prompt = oneTimeManager.getCurrentPrompt();
                if( prompt == null ) {
                    prompt = upgradeManager.getCurrentPrompt();
                    if( prompt == null ) {
                        prompt = backgroundManager.getCurrentPrompt();
                    }
                }
			}
		}		
		
		return prompt;
	}

	private void onPromptsChanged()
	{
		// A change in a manager that leaves the highest-priority prompt unchanged produces no
		// notification, for example a new background prompt behind an active lockout.
		if( updateCurrentPrompt() ) {
			notifyListener();
		}
	}
	
	protected void notifyListener()
	{
		if( listener != null ) {
			listener.onChanged();
		}
	}
		
	private class ManagerListener implements Listener
	{
		@Override
		public void onChanged() {
			onPromptsChanged();					
		}			
	}	
}
