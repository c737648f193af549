/*
 * Mutable settings for one suite run: thread counts, time caps and per-connection byte caps for
 * download and upload, two latency sample counts, and three boolean switches. Values are stored
 * exactly as set, with no range checks, so zero or negative counts pass straight through. The copy
 * constructor duplicates every field, which lets a caller change a copy without touching the
 * original. equals and hashCode cover all eleven fields.
 */
package com.dranenor.speedtest.suite;

import com.dranenor.annotations.NativeCallable;

/**
 * Contains the configuration data for running the speed test suite
 */
@NativeCallable
public class SuiteConfig
{
    /**
     * The no-arg constructor assigns nothing, so every int defaults to 0 and every boolean to
     * false.
     */
    private int mDownloadThreadCount;
    private int mUploadThreadCount;
    private int mDownloadMaxDurationSeconds;
    private int mUploadMaxDurationSeconds;
    private int mLatencySampleCount;
    private int mSelectServerLatencySampleCount;
    private boolean mUseLegacyAlgorithm;
    private boolean mUseMonotonicClock;
    /**
     * Per-connection byte limits are int, so the largest cap that can be stored is
     * Integer.MAX_VALUE, about 2.1 GB.
     */
    private int mDownloadMaxBytesPerConnection;
    private int mUploadMaxBytesPerConnection;
    private boolean mUseSessionId;

    /**
     * Construct a SuiteConfig object which contains the configuration data
     * for a single suite run.
     */
    public SuiteConfig()
    {
    }

    /**
     * Copies all eleven fields from the given config; a null argument throws NullPointerException
     * on the first field access. Two counts are read through their getters and the rest directly,
     * which gives the same values because those getters just return the fields. The result equals
     * its source until either one is changed.
     */
    public SuiteConfig(SuiteConfig suiteConfig)
    {
        mDownloadThreadCount = suiteConfig.mDownloadThreadCount;
        mUploadThreadCount = suiteConfig.mUploadThreadCount;
        mDownloadMaxDurationSeconds = suiteConfig.mDownloadMaxDurationSeconds;
        mUploadMaxDurationSeconds = suiteConfig.mUploadMaxDurationSeconds;
        mLatencySampleCount = suiteConfig.getLatencySampleCount();
        mSelectServerLatencySampleCount = suiteConfig.getSelectServerLatencySampleCount();
        mUseLegacyAlgorithm = suiteConfig.mUseLegacyAlgorithm;
        mUseMonotonicClock = suiteConfig.mUseMonotonicClock;
        mDownloadMaxBytesPerConnection = suiteConfig.mDownloadMaxBytesPerConnection;
        mUploadMaxBytesPerConnection = suiteConfig.mUploadMaxBytesPerConnection;
        mUseSessionId = suiteConfig.mUseSessionId;
    }

    public int getUploadMaxDurationSeconds()
    {
        return mUploadMaxDurationSeconds;
    }

    /**
     * Setters store the value as given and return nothing, so calls cannot be chained; each value
     * is set in its own statement.
     */
    public void setUploadMaxDurationSeconds(int uploadMaxDurationSeconds)
    {
        mUploadMaxDurationSeconds = uploadMaxDurationSeconds;
    }

    public int getDownloadMaxDurationSeconds()
    {
        return mDownloadMaxDurationSeconds;
    }

    public void setDownloadMaxDurationSeconds(int downloadMaxDurationSeconds)
    {
        mDownloadMaxDurationSeconds = downloadMaxDurationSeconds;
    }

    public int getUploadThreadCount()
    {
        return mUploadThreadCount;
    }

    public void setUploadThreadCount(int uploadThreadCount)
    {
        mUploadThreadCount = uploadThreadCount;
    }

    public int getDownloadThreadCount()
    {
        return mDownloadThreadCount;
    }

    public void setDownloadThreadCount(int downloadThreadCount)
    {
        mDownloadThreadCount = downloadThreadCount;
    }

    public int getLatencySampleCount()
    {
        return mLatencySampleCount;
    }

    public void setLatencySampleCount(int latencySampleCount)
    {
        mLatencySampleCount = latencySampleCount;
    }

    public int getSelectServerLatencySampleCount()
    {
        return mSelectServerLatencySampleCount;
    }

    public void setSelectServerLatencySampleCount(int selectServerLatencySampleCount)
    {
        mSelectServerLatencySampleCount = selectServerLatencySampleCount;
    }

    public boolean isUseLegacyAlgorithm()
    {
        return mUseLegacyAlgorithm;
    }

    public void setUseLegacyAlgorithm(boolean useLegacyAlgorithm)
    {
        this.mUseLegacyAlgorithm = useLegacyAlgorithm;
    }

    public boolean isUseMonotonicClock()
    {
        return mUseMonotonicClock;
    }

    public void setUseMonotonicClock(boolean useMonotonicClock)
    {
        mUseMonotonicClock = useMonotonicClock;
    }

    public int getUploadMaxBytesPerConnection()
    {
        return mUploadMaxBytesPerConnection;
    }

    public void setUploadMaxBytesPerConnection(int uploadMaxBytesPerConnection)
    {
        mUploadMaxBytesPerConnection = uploadMaxBytesPerConnection;
    }

    public int getDownloadMaxBytesPerConnection()
    {
        return mDownloadMaxBytesPerConnection;
    }

    public void setDownloadMaxBytesPerConnection(int downloadMaxBytesPerConnection)
    {
        mDownloadMaxBytesPerConnection = downloadMaxBytesPerConnection;
    }

    public boolean isUseSessionId()
    {
        return mUseSessionId;
    }

    public void setUseSessionId(boolean useSessionId)
    {
        mUseSessionId = useSessionId;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        SuiteConfig that = (SuiteConfig) o;

        // Compares all eleven fields one by one and returns at the first difference. The order
        // differs from the declaration order but covers the same set, so a field added to the
        // class must also be added here, in hashCode and in the copy constructor to keep the three
        // aligned.
        if (mDownloadThreadCount != that.mDownloadThreadCount) return false;
        if (mUploadThreadCount != that.mUploadThreadCount) return false;
        if (mDownloadMaxDurationSeconds != that.mDownloadMaxDurationSeconds) return false;
        if (mDownloadMaxBytesPerConnection != that.mDownloadMaxBytesPerConnection) return false;
        if (mUploadMaxDurationSeconds != that.mUploadMaxDurationSeconds) return false;
        if (mUploadMaxBytesPerConnection != that.mUploadMaxBytesPerConnection) return false;
        if (mLatencySampleCount != that.mLatencySampleCount) return false;
        if (mSelectServerLatencySampleCount != that.mSelectServerLatencySampleCount) return false;
        if (mUseLegacyAlgorithm != that.mUseLegacyAlgorithm) return false;
        if (mUseMonotonicClock != that.mUseMonotonicClock) return false;
        return mUseSessionId == that.mUseSessionId;
    }

    @Override
    public int hashCode()
    {
        // Starts from the download thread count and folds in each further field with the 31
        // multiplier, booleans as 1 or 0; a default config hashes to 0 because every term is 0.
        int result = mDownloadThreadCount;
        result = 31 * result + mUploadThreadCount;
        result = 31 * result + mDownloadMaxDurationSeconds;
        result = 31 * result + mDownloadMaxBytesPerConnection;
        result = 31 * result + mUploadMaxDurationSeconds;
        result = 31 * result + mUploadMaxBytesPerConnection;
        result = 31 * result + mLatencySampleCount;
        result = 31 * result + mSelectServerLatencySampleCount;
        result = 31 * result + (mUseLegacyAlgorithm ? 1 : 0);
        result = 31 * result + (mUseMonotonicClock ? 1 : 0);
        result = 31 * result + (mUseSessionId ? 1 : 0);
        return result;
    }

}
