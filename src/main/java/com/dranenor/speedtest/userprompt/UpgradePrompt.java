/*
 * Represents one offer to upgrade to a given version and records how the user answered. The first
 * of upgrade, decline and cancel to run records the choice, clears the manager and reports to
 * onUpgradeFinished; later calls are ignored. Until then getChoice returns Cancel.
 */
package com.dranenor.speedtest.userprompt;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.dranenor.speedtest.app.Version;

public class UpgradePrompt implements Prompt
{
	public enum UpgradeChoice
	{
		Upgrade,
		Decline,
		Cancel
	}
	
	private UpgradePromptManager manager;
	private UpgradeChoice choice;
	private final Version version;
	
	public UpgradePrompt(UpgradePromptManager manager, Version version)
	{
		choice = UpgradeChoice.Cancel;
		
		// Both arguments are required, so every prompt has a manager to report to and a version to
		// show.
		if (manager == null) {
			throw new NullPointerException("manager is null");
		}		
		if (version == null) {
			throw new NullPointerException("Version is null");
		}
		this.manager = manager;
		this.version = version;
	}
	
	@Override
	public long getId()
	{
		return System.identityHashCode(this);
	}
	
	@Override
	public ActivePrompt createPrompt(PromptFactory factory)
	{
		return factory.createUpgradePrompt(this);
	}
	
	public UpgradeChoice getChoice()
	{
		return choice;
	}
	
	public Version getVersion()
	{
		return version;
	}
	
	public void upgrade(Context context)
	{
		// The context check comes first, so a null context throws even when the prompt has already
		// finished.
		if( context == null ) {
			throw new NullPointerException("context is null");
		}
		
		if( manager != null ) {
			choice = UpgradeChoice.Upgrade;
			UpgradePromptManager mgr = manager;
			// clear it out we no longer need it
			manager = null;
			openStore(context);
			mgr.onUpgradeFinished(this);
		}
	}
	
	public void decline()
	{
		if( manager != null ) {
			choice = UpgradeChoice.Decline;
			UpgradePromptManager mgr = manager;
			// clear it out we no longer need it
			manager = null;
			mgr.onUpgradeFinished(this);
		}
	}
	
	public void cancel()
	{
		if( manager != null ) {
			choice = UpgradeChoice.Cancel;
			UpgradePromptManager mgr = manager;
			// clear it out we no longer need it
			manager = null;
			mgr.onUpgradeFinished(this);
		}		
	}

    protected void openStore(Context context) {
        String pkg = context.getPackageName();
        try {
            // The store app's market-scheme URI for this package is tried first. When no activity
            // handles it, the catch opens the web store page for the same package instead.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
            context.startActivity(intent);

        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + pkg)));
        }
    }

}
