/*
 * Keeps the newest declined app version as a string in SettingsStore under one key, and answers
 * whether a given version is covered by it. Stored values only move forward: saving an older or
 * equal version keeps the stored one, and only null clears it.
 */
package com.dranenor.speedtest.userprompt;

import android.content.Context;

import com.dranenor.speedtest.app.Version;
import com.dranenor.speedtestengine.SettingsStore;

public class SharedPrefsVersionStore implements VersionStore
{

	private final Context context;
	
	public SharedPrefsVersionStore(Context context)
	{
		this.context = context;
	}
	
	@Override
	public boolean isDeclined(Version version)
	{
		boolean declined = false;
		
		if( version == null ) {
			throw new NullPointerException("Version is null");
		}
		
		Version saved = loadStoredVersion();
		
		if( saved != null ) {
			// Example: with 3.2 stored, 3.1 and 3.2 count as declined and 3.3 does not, since
			// compareVersion must return 1 or more for a newer version.
			declined = version.compareVersion(saved) < 1;
		}
		
		return declined;
	}

	@Override
	public void saveNewestVersion(Version version)
	{
		if( version == null ) { 
			// clear the stored version
			SettingsStore.putString( context, 
					                 "UpgradePromptDatastoreSharedPrefs.NEWEST_VERSION", 
					                 (String) null );
		} else {
			// store off the version if nothing was previously stored
			// or if it's <b>newer</b> than any stored version
			Version stored = loadStoredVersion();
			
			if( stored == null || 
			    version.compareVersion(stored) >= 1) {
				
				SettingsStore.putString( context, 
                                         "UpgradePromptDatastoreSharedPrefs.NEWEST_VERSION",
                                         version.getVersion() );
			}															  		
		}
		
	}
	
	private Version loadStoredVersion()
	{
		Version vers = null;
		
		String stored = SettingsStore.getString( context, 
										  	      "UpgradePromptDatastoreSharedPrefs.NEWEST_VERSION", 
										  	      (String) null);
		if( stored != null) {
			// An absent key yields null, which isDeclined treats as nothing declined and
			// saveNewestVersion treats as free to overwrite.
			vers = new Version(stored);
		}
		
		return vers;
	}

}
