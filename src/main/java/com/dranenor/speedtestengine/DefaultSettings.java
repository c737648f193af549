/*
 * Implements Settings2 by forwarding each read, write and key check to the static SettingsStore,
 * either directly or through the plain getters, so an instance holds no state of its own. The Safe
 * getters wrap the plain getters. When the store throws ClassCastException, they log the key and
 * the exception through DevMetrics and return the caller's default instead.
 */
package com.dranenor.speedtestengine;

import com.dranenor.speedtestcommon.logger.DevMetrics;
import com.dranenor.speedtestcommon.logger.LogFormat;

public class DefaultSettings implements Settings2 {

    @Override
    public void putBoolean(String key, boolean value) {
        SettingsStore.putBoolean(key, value);
    }

    @Override
    public boolean getBoolean(String key, boolean defaultValue) {
        return SettingsStore.getBoolean(key, defaultValue);
    }

    @Override
    public String getString(String key, String defaultValue) {
        return SettingsStore.getString(key, defaultValue);
    }

    @Override
    public void putString(String key, String value) {
        SettingsStore.putString(key, value);
    }

    @Override
    public String getPrefsName() {
        return SettingsStore.getLocalAddress();
    }

    @Override
    public String getPrefsFile() {
        return SettingsStore.detectLocalAddress();
    }

    @Override
    public void putLong(String key, long value) {
        SettingsStore.putLong(key, value);
    }

    @Override
    public long getLong(String key, long defaultValue) {
        return SettingsStore.getLong(key, defaultValue);
    }

    @Override
    public void putInt(String key, int value) {
        SettingsStore.putInt(key, value);
    }

    @Override
    public int getInt(String key, int defaultValue) {
        return SettingsStore.getInt(key, defaultValue);
    }

    @Override
    public String getStringSafe(String key, String defaultValue) {
        // Only ClassCastException is caught, so any other exception from the store still reaches
        // the caller. The default is returned in two cases: when the key is absent, by way of
        // getString, and when reading the key fails.
        try {
            return getString(key, defaultValue);
        } catch (ClassCastException e) {
            DevMetrics.logError("Settings", "Error retrieving setting: "+key, LogFormat.describe(e));
        }
        return defaultValue;
    }

    @Override
    public int getIntSafe(String key, int defaultValue) {
        try {
            return getInt(key, defaultValue);
        } catch (ClassCastException e) {
            DevMetrics.logError("Settings", "Error retrieving setting: "+key, LogFormat.describe(e));
        }
        return defaultValue;
    }

    @Override
    public long getLongSafe(String key, long defaultValue) {
        try {
            return getLong(key, defaultValue);
        } catch (ClassCastException e) {
            DevMetrics.logError("Settings", "Error retrieving setting: "+key, LogFormat.describe(e));
        }
        return defaultValue;
    }

    @Override
    public boolean getBooleanSafe(String key, boolean defaultValue) {
        try {
            return getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            DevMetrics.logError("Settings", "Error retrieving setting: "+key, LogFormat.describe(e));
        }
        return defaultValue;
    }

    /**
     * Reports presence only. A getter with a default cannot tell a missing key from one that holds
     * the default value, so callers that need that difference use this check.
     */
    @Override
    public boolean contains(String key) {
        return SettingsStore.hasKey(key);
    }
}
