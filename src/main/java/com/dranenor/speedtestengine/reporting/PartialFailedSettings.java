/*
 * Persists the seven settings of a NetworkSample in Settings2 under fixed keys and reads them
 * back. Each getter passes the matching value of a defaults sample to the prefs read as its
 * fallback. saveSettings writes all seven, and loadSettings rebuilds a NetworkSample from the
 * getters, so a stored value takes precedence over its default.
 */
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

    private final Settings2 prefs;

    private final NetworkSample defaults;

    public PartialFailedSettings(Settings2 prefs) {
        // Defaults come from the report config of the default session config
        this(prefs, TestSessionConfig.createDefault().getReportConfig());
    }

    /**
     * Lets the defaults be supplied directly instead of coming from TestSessionConfig.
     */
    @Unguarded
    protected PartialFailedSettings(Settings2 prefs, NetworkSample defaultSettings) {
        this.prefs = prefs;
        this.defaults = defaultSettings;
    }

    public int getBatchSize() {
        return prefs.getIntSafe("partialFailedBatch:Integer", defaults.getBatchSize());
    }

    public boolean isSendAllReports() {
        return prefs.getBooleanSafe("partialFailedSendAllReports:Boolean", defaults.isSendAllReports());
    }

    public boolean isSendExtendedReports() {
        return prefs.getBooleanSafe("partialFailedSendExtendedReports:Boolean", defaults.isSendExtendedReports());
    }

    public int getMaxUploadAttempts() {
        return prefs.getIntSafe("partialFailedMaxUploadAttempt:Integer", defaults.getMaxUploadAttempts());
    }

    public int getQueueSize() {
        return prefs.getIntSafe("partialFailedQueue:Integer", defaults.getQueueSize());
    }

    public String getUrl() {
        // An empty stored URL counts as unset, so saving an empty URL still leads getUrl to return
        // the default one.
        String tmp = prefs.getStringSafe("partialFailedUrl:String", null);
        if (TextUtils.isEmpty(tmp)) {
            return defaults.getUrl();
        }
        return tmp;
    }

    public long getSensorWatchMaxMillis() {
        return prefs.getLongSafe("partialFailedSensorWatchMaxMillis:Long", defaults.getSensorWatchMaxMillis());
    }

    /**
     * Writes every field, including an empty URL, which getUrl then treats as unset.
     */
    public void saveSettings(NetworkSample settings) {
        prefs.putInt("partialFailedBatch:Integer", settings.getBatchSize());
        prefs.putInt("partialFailedQueue:Integer", settings.getQueueSize());
        prefs.putString("partialFailedUrl:String", settings.getUrl());
        prefs.putLong("partialFailedSensorWatchMaxMillis:Long", settings.getSensorWatchMaxMillis());
        prefs.putBoolean("partialFailedSendAllReports:Boolean", settings.isSendAllReports());
        prefs.putBoolean("partialFailedSendExtendedReports:Boolean", settings.isSendExtendedReports());
        prefs.putInt("partialFailedMaxUploadAttempt:Integer", settings.getMaxUploadAttempts());
    }

    public NetworkSample loadSettings() {
        NetworkSample ns = new NetworkSample();
        ns.setUrl(getUrl());
        ns.setQueueSize(getQueueSize());
        ns.setBatchSize(getBatchSize());
        ns.setSensorWatchMaxMillis(getSensorWatchMaxMillis());
        ns.setMaxUploadAttempts(getMaxUploadAttempts());
        ns.setSendAllReports(isSendAllReports());
        ns.setSendExtendedReports(isSendExtendedReports());
        return ns;
    }
}
