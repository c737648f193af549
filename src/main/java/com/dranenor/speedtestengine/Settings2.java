/*
 * Typed key-value settings contract. Getters take a default for absent keys, Safe variants return
 * that default instead of throwing in DefaultSettings, contains checks presence, and getPrefsName
 * and getPrefsFile return strings.
 */
package com.dranenor.speedtestengine;

/**
 * A read and write interface for application settings.
 */
public interface Settings2 {
    void putBoolean(String key, boolean value);

    boolean getBoolean(String key, boolean defaultValue);

    String getString(String key, String defaultValue);

    void putString(String key, String value);

    String getPrefsName();

    String getPrefsFile();

    void putLong(String key, long value);

    long getLong(String key, long defaultValue);

    void putInt(String key, int value);

    int getInt(String key, int defaultValue);

    /**
     * In DefaultSettings, these Safe variants log a ClassCastException and return the default.
     */
    String getStringSafe(String key, String defaultValue);

    int getIntSafe(String key, int defaultValue);

    long getLongSafe(String key, long defaultValue);

    boolean getBooleanSafe(String key, boolean defaultValue);

    boolean contains(String key);
}
