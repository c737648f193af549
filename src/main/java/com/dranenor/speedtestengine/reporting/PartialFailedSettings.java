package com.dranenor.speedtestengine.reporting;

import android.text.TextUtils;

import com.dranenor.framework.Unguarded;
import com.dranenor.speedtestengine.NetworkSample;
import com.dranenor.speedtestengine.Settings2;
import com.dranenor.speedtestengine.config.TestSessionConfig;

/**
 * PartialFailedSettings saves/loads settings for the partial failed upload mechanism
 *
 * Default values are taken from a NetworkSample.
 */
public class PartialFailedSettings {

    /**
     * Each getter falls back to a field of the default NetworkSample when no value is stored.
     */
    private final Settings2 prefs;

    private final NetworkSample defaults;

    public PartialFailedSettings(Settings2 prefs) {
        // Defaults come from the report config of the default session config
        this(prefs, TestSessionConfig.createDefault().getReportConfig());
    }

    @Unguarded
    protected PartialFailedSettings(Settings2 prefs, NetworkSample defaultSettings) {
        this.prefs = prefs;
        this.defaults = defaultSettings;
    }

    /**
     * Values are stored in the NetworkSample fields named here: batch size in count, queue size in
     * rank, URL in name, max attempts in level, send-all in roaming, send-extended in connected.
     */
    public int getBatchSize() {
        return prefs.getIntSafe("partialFailedBatch:Integer", defaults.getCount());
    }

    public boolean isSendAllReports() {
        return prefs.getBooleanSafe("partialFailedSendAllReports:Boolean", defaults.isRoaming());
    }

    public boolean isSendExtendedReports() {
        return prefs.getBooleanSafe("partialFailedSendExtendedReports:Boolean", defaults.isConnected());
    }

    public int getMaxUploadAttempts() {
        return prefs.getIntSafe("partialFailedMaxUploadAttempt:Integer", defaults.getLevel());
    }

    public int getQueueSize() {
        return prefs.getIntSafe("partialFailedQueue:Integer", defaults.getRank());
    }

    public String getUrl() {
        String tmp = prefs.getStringSafe("partialFailedUrl:String", null);
        // An empty stored URL counts as unset, so the default is used.
        if (TextUtils.isEmpty(tmp)) {
            return defaults.getName();
        }
        return tmp;
    }

    public long getSensorWatchMaxMillis() {
        return prefs.getLongSafe("partialFailedSensorWatchMaxMillis:Long", defaults.getDurationMillis());
    }

    /**
     * Must use the same keys and fields as the getters so that loadSettings returns what was
     * saved.
     */
    public void saveSettings(NetworkSample settings) {
        prefs.putInt("partialFailedBatch:Integer", settings.getCount());
        prefs.putInt("partialFailedQueue:Integer", settings.getRank());
        prefs.putString("partialFailedUrl:String", settings.getName());
        prefs.putLong("partialFailedSensorWatchMaxMillis:Long", settings.getDurationMillis());
        prefs.putBoolean("partialFailedSendAllReports:Boolean", settings.isRoaming());
        prefs.putBoolean("partialFailedSendExtendedReports:Boolean", settings.isConnected());
        prefs.putInt("partialFailedMaxUploadAttempt:Integer", settings.getLevel());
    }

    public NetworkSample loadSettings() {
        NetworkSample ns = new NetworkSample();
        ns.setName(getUrl());
        ns.setRank(getQueueSize());
        ns.setCount(getBatchSize());
        ns.setDurationMillis(getSensorWatchMaxMillis());
        ns.setLevel(getMaxUploadAttempts());
        ns.setRoaming(isSendAllReports());
        ns.setConnected(isSendExtendedReports());
        return ns;
    }
}
