/*
 * Holds five end-of-run figures that are reported together: two bandwidth values, elapsed time,
 * byte count and connection count. They are set once in the constructor and are only read
 * afterwards through getters. equals and hashCode use all five, and there is no toString override,
 * so logging shows the default object text.
 */
package com.dranenor.speedtest.suite;

import com.dranenor.annotations.NativeCallable;

@NativeCallable
public class DynamicAlgReading
{
    /**
     * None of these fields is final, yet no method of the class changes them after construction.
     */
    private long mDynEndBandwidthSS;
    private long mDynEndBandwidth;
    private long mDynEndElapsed;
    private long mDynEndBytes;
    private int mDynNumConnections;

    public DynamicAlgReading(
        final long dynEndBandwidthSS,
        final long dynEndBandwidth,
        final long dynEndElapsed,
        final long dynEndBytes,
        final int dynNumConnections
    )
    {
        mDynEndBandwidthSS = dynEndBandwidthSS;
        mDynEndBandwidth = dynEndBandwidth;
        mDynEndElapsed = dynEndElapsed;
        mDynEndBytes = dynEndBytes;
        mDynNumConnections = dynNumConnections;
    }

    public long getDynEndBandwidthSS()
    {
        return mDynEndBandwidthSS;
    }

    public long getDynEndBandwidth()
    {
        return mDynEndBandwidth;
    }

    public long getDynEndElapsed()
    {
        return mDynEndElapsed;
    }

    public long getDynEndBytes()
    {
        return mDynEndBytes;
    }

    public int getDynNumConnections()
    {
        return mDynNumConnections;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        DynamicAlgReading that = (DynamicAlgReading) o;

        if (mDynEndBandwidthSS != that.mDynEndBandwidthSS) return false;
        if (mDynEndBandwidth != that.mDynEndBandwidth) return false;
        if (mDynEndElapsed != that.mDynEndElapsed) return false;
        if (mDynEndBytes != that.mDynEndBytes) return false;
        return mDynNumConnections == that.mDynNumConnections;

    }

    @Override
    public int hashCode()
    {
        // Each long is folded to an int by XOR-ing its high 32 bits into its low 32 bits before
        // the usual 31-multiplier mix; for example 2^32 + 5 folds to 1 ^ 5 = 4.
        int result = (int) (mDynEndBandwidthSS ^ (mDynEndBandwidthSS >>> 32));
        result = 31 * result + (int) (mDynEndBandwidth ^ (mDynEndBandwidth >>> 32));
        result = 31 * result + (int) (mDynEndElapsed ^ (mDynEndElapsed >>> 32));
        result = 31 * result + (int) (mDynEndBytes ^ (mDynEndBytes >>> 32));
        result = 31 * result + mDynNumConnections;
        return result;
    }
}
