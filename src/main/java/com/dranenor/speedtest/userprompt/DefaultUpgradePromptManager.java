/*
 * Turns reports of a newer app version into an upgrade prompt and remembers declined versions.
 * onNewVersion creates a prompt only when the reported version is newer than the installed one and
 * is not suppressed. A version is suppressed when this manager already offered the same or a newer
 * version, or when the version store holds a declined version at least as new. onUpgradeFinished
 * clears the current prompt, saves the version only when the user declined, and notifies the
 * listener.
 */
package com.dranenor.speedtest.userprompt;

import android.content.Context;

import com.dranenor.speedtest.app.Version;
import com.dranenor.speedtest.app.VersionProvider;

public class DefaultUpgradePromptManager implements UpgradePromptManager
{
	private Listener listener;
	private Prompt currentPrompt;
	private Version currentVersion;
	private final Context context;
	private final VersionStore versionStore;
	
	public DefaultUpgradePromptManager( Context context, VersionStore versionStore)
	{
		this.context = context;
		this.versionStore  = versionStore;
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
	public void onNewVersion(String lastVersion)
	{
		Version installed = getInstalledVersion();
		Version available = new Version(lastVersion);
				
		// Example: with 2.0 installed, a report of 2.1 passes, while 2.0 or 1.9 does not, since
		// compareVersion must return at least 1.
		if( installed != null && 			
			lastVersion != null && 
			available.compareVersion(installed) >= 1 &&
			!isSuppressed(available)) {
			
			currentPrompt = createUpgradePrompt(available);
			// currentVersion is never cleared. For the life of this manager a version is therefore
			// not offered again after its prompt is cancelled or accepted, even though only a
			// decline reaches the version store.
			currentVersion = available;
			notifyListener();
		}
	}

	@Override
	public void onUpgradeFinished(UpgradePrompt prompt)
	{
		if( prompt != null && prompt == currentPrompt ) 
		{
			currentPrompt = null;
			
			if (prompt.getChoice() == UpgradePrompt.UpgradeChoice.Decline) {
				// save off the version to suppress future similar upgrade notifications
				versionStore.saveNewestVersion(prompt.getVersion());
			}
		
			notifyListener();
	    }
	}
	
	/**
	 * override me if you need some other prompt type!
	 */
	protected UpgradePrompt createUpgradePrompt(Version version)
	{
		return new UpgradePrompt(this, version);
	}
	
	protected Version getInstalledVersion()
	{
		return new VersionProvider(context).getAppVersion();
	}
	
	private boolean isSuppressed( Version available )
	{					
		boolean suppress = false;

		// check if this or a newer version was already offered in this session
        if( currentVersion != null && 
            currentVersion.compareVersion(available) > -1) {
            
            suppress = true;
        } else {
        
            // check if the stored version suppresses it
            suppress = versionStore.isDeclined(available);
        }
        
		return suppress;
	}
	
	private void notifyListener()
	{
		if( listener != null ) {
			listener.onChanged();
		}
	}
	
}
