/*
 * Keeps the last accepted one-time prompt timestamp in the app's settings store under one fixed
 * key.
 */
package com.dranenor.speedtest.userprompt;

import android.content.Context;

import com.dranenor.speedtestengine.SettingsStore;

public class SharedPrefsPromptDatastore implements PromptDatastore {

    private final Context context;

    public SharedPrefsPromptDatastore(Context context) {
        this.context = context;
    }

    @Override
    public long getLastTimestamp() {
        return SettingsStore.getLong(context, LAST_TIMESTAMP, -1);
    }

    @Override
    public void setLastTimestamp(long timestamp) {
        // Any negative value is stored as -1, the same none value that getLastTimestamp passes as
        // its fallback.
        timestamp = Math.max(-1, timestamp);
        SettingsStore.putLong(context, LAST_TIMESTAMP, timestamp);
    }

    private static final String LAST_TIMESTAMP = "OneTimePromptDatastoreSharedPrefs.LAST_TIMESTAMP";
}
