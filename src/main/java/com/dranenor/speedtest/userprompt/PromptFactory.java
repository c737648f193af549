/*
 * Builds the dialog fragment that displays each kind of prompt; Prompt.createPrompt calls the
 * method that matches its own type. Every fragment gets the fragment manager for its pending
 * transaction and an arguments bundle holding the prompt id under key_prompt_id, which is how the
 * fragment later finds its prompt.
 */
package com.dranenor.speedtest.userprompt;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.dranenor.speedtest.SpeedTestApplication;
import com.dranenor.speedtest.app.AppComponentProvider;

public class PromptFactory
{

	private final android.support.v4.app.FragmentManager fragmentManager;
	private final AppComponentProvider application;
	
	public PromptFactory( AppComponentProvider application
			            , android.support.v4.app.FragmentManager fragmentManager)
	{
		// The provider must be a SpeedTestApplication, otherwise this cast throws
		// ClassCastException.
		this.application = (SpeedTestApplication)application;
		this.fragmentManager = fragmentManager;
	}
		
	public ActivePrompt createUpgradePrompt(UpgradePrompt prompt)
	{
		UpgradeDialogFragment fragmentPrompt = new UpgradeDialogFragment();
		setupFragment(fragmentPrompt, prompt);		
		return fragmentPrompt;
	}

    public BackgroundDialogFragment createBackgroundPrompt( BackgroundPrompt prompt)
    {
        BackgroundDialogFragment fragmentPrompt = new BackgroundDialogFragment();
        setupFragment(fragmentPrompt, prompt);
        return fragmentPrompt;
    }

	/**
	 * The fragment class follows the argument type. A OneTimePrompt gets
	 * OneTimePromptDialogFragment here, and createLockoutPrompt below gives a ManagedPrompt a
	 * FeedbackPromptDialogFragment.
	 */
	public ActivePrompt createFeedbackPrompt(OneTimePrompt prompt)
	{
		OneTimePromptDialogFragment fragmentPrompt = new OneTimePromptDialogFragment();
		setupFragment(fragmentPrompt, prompt);
		return fragmentPrompt;
	}

	public ActivePrompt createLockoutPrompt(ManagedPrompt prompt)
	{
		FeedbackPromptDialogFragment fragmentPrompt = new FeedbackPromptDialogFragment();
		setupFragment(fragmentPrompt, prompt);
		return fragmentPrompt;
	}

    public ActivePrompt createOneTimePrompt( MessagePrompt prompt)
    {
        MessageDialogFragment fragmentPrompt = new MessageDialogFragment();
        setupFragment(fragmentPrompt, prompt);
        return fragmentPrompt;
    }

	public ActivePrompt createReportPrompt(PrivacyReminderPrompt prompt)
	{
        PrivacyReminderDialogFragment fragmentPrompt = new PrivacyReminderDialogFragment();
        setupFragment(fragmentPrompt, prompt);
        return fragmentPrompt;
	}

    protected void setupFragment( BasePromptFragment<?> fragmentPrompt, Prompt prompt)
    {
        fragmentPrompt.setPendingTransaction(fragmentManager);
        putPromptId(fragmentPrompt, prompt);
    }

	protected void putPromptId(Fragment fragment, Prompt prompt)
	{

		Bundle promptId = new Bundle();
		// setArguments replaces the fragment's arguments; each create method here calls it on a
		// newly constructed fragment.
		promptId.putLong("key_prompt_id", prompt.getId());
		fragment.setArguments(promptId);
	}
		
}
