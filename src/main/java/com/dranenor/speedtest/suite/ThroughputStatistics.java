/*
 * Immutable record of one throughput measurement: bytes transferred, elapsed time, a thread id,
 * bandwidth and thread count. The nested Builder collects many records into a list through chained
 * addStatistics calls and hands that list over once with createStatistics. Both types are marked
 * as callable from native code. equals and hashCode cover every field, and a null thread id equals
 * only another null.
 */
package com.dranenor.speedtest.suite;

import com.dranenor.annotations.NativeCallable;

import java.util.ArrayList;
import java.util.List;

@NativeCallable
public class ThroughputStatistics {
    private final long mTotalTransferred;
    private final long mTotalElapsed;
    private final String mThreadId;
    private final long mBandwidth;
    /**
     * Stored as a long although the constructor takes an int, so the value is widened on
     * assignment and getNumThreads returns the long.
     */
    private final long mNumThreads;

    public static Builder createBuilder() {
        return new Builder();
    }

    public ThroughputStatistics(long totalTransferred, long totalElapsed, String threadId, long bandwidth, int numThreads) {
        mTotalTransferred = totalTransferred;
        mTotalElapsed = totalElapsed;
        mThreadId = threadId;
        mBandwidth = bandwidth;
        mNumThreads = numThreads;
    }

    public long getTotalTransferred() {
        return mTotalTransferred;
    }

    public long getTotalElapsed() {
        return mTotalElapsed;
    }

    public String getThreadId() {
        return mThreadId;
    }

    public long getBandwidth() {
        return mBandwidth;
    }

    public long getNumThreads() {
        return mNumThreads;
    }

    @Override
    public String toString() {
        return "" + mTotalTransferred + mTotalElapsed + mThreadId + mNumThreads + mBandwidth;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ThroughputStatistics that = (ThroughputStatistics) o;

        if (mTotalTransferred != that.mTotalTransferred) return false;
        if (mTotalElapsed  != that.mTotalElapsed) return false;
        if (mBandwidth != that.mBandwidth) return false;
        if (mNumThreads != that.mNumThreads) return false;
        return mThreadId != null ? mThreadId.equals(that.mThreadId) : that.mThreadId == null;

    }

    @Override
    public int hashCode() {
        // Each long is folded to an int by XOR of its high and low 32 bits before the
        // 31-multiplier mix; for example 1L<<32 folds to 1.
        int result = (int) (mTotalTransferred ^ (mTotalTransferred >>> 32));
        result = 31 * result + (int) (mTotalElapsed ^ (mTotalElapsed >>> 32));
        result = 31 * result + (mThreadId != null ? mThreadId.hashCode() : 0);
        result = 31 * result + (int) (mBandwidth ^ (mBandwidth >>> 32));
        result = 31 * result + (int) (mNumThreads ^ (mNumThreads >>> 32));
        return result;
    }

    @NativeCallable
    public static class Builder {
        private List<ThroughputStatistics> mStatistics = new ArrayList<>();

        public Builder addStatistics(long totalTransferred, long totalElapsed, String threadId, long bandwidth, int numThreads) {
            mStatistics.add(new ThroughputStatistics(totalTransferred, totalElapsed, threadId, bandwidth, numThreads));
            return this;
        }

        public List<ThroughputStatistics> createStatistics() {
            List<ThroughputStatistics> statistics = mStatistics;
            // Nulling the field hands the list to the caller. After this, another createStatistics
            // returns null and addStatistics throws NullPointerException, so each builder yields
            // one list.
            mStatistics = null;
            return statistics;
        }
    }
}
