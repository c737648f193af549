package com.dranenor.speedtest.userprompt;

import com.dranenor.speedtest.app.Version;

/**
 * Stores the newest version the user declined, so offers for that version or older ones can be
 * suppressed.
 */
public interface VersionStore
{
	/**
	 * Whether the given version is one the user declined, or older than it.
	 * @return <code>true</code> if the given version is not newer than the stored one,
	 * <code>false</code> otherwise or when nothing is stored
	 */
	public boolean isDeclined(Version version);
	
	/**
	 * Stores the version if nothing is stored yet or if it is newer than the stored one.
	 * <code>null</code> clears the stored version.
	 */
	public void saveNewestVersion(Version version);
}
