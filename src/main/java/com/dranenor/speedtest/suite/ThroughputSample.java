/*
 * Records cumulative bytes transferred against elapsed milliseconds, as one immutable point per
 * sample. Lists of points are built with the nested Builder: addSample appends in call order and
 * returns the builder for chaining, and createSamples hands over the list once. Samples compare
 * and hash by both values, and toString prints them as a compact pair.
 */
package com.dranenor.speedtest.suite;

import com.dranenor.annotations.NativeCallable;

import java.util.ArrayList;
import java.util.List;

/**
 * Represents the basic throughput sample unit. A sample consists of
 * the total number of bytes downloaded, or uploaded, after a given number of milliseconds.
 */
@NativeCallable
public class ThroughputSample
{
    public static ThroughputSample.Builder createBuilder()
    {
        return new ThroughputSample.Builder();
    }

    private final long mElapsedTimeMillis;
    private final long mTotalBytes;

    public ThroughputSample(
        final long elapsedTimeMillis,
        final long totalBytes
    )
    {
        mElapsedTimeMillis = elapsedTimeMillis;
        mTotalBytes = totalBytes;
    }

    public long getElapsedTimeMillis()
    {
        return mElapsedTimeMillis;
    }

    public long getTotalBytes()
    {
        return mTotalBytes;
    }

    @Override
    public String toString()
    {
        // A sample at 1500 ms with 2048000 bytes prints as (1500,2048000).
        return "(" + mElapsedTimeMillis + "," + mTotalBytes + ")";
    }

    @Override
    public boolean equals(final Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        final ThroughputSample that = (ThroughputSample) o;

        if (mElapsedTimeMillis != that.mElapsedTimeMillis)
        {
            return false;
        }
        return mTotalBytes == that.mTotalBytes;
    }

    @Override
    public int hashCode()
    {
        int result = (int) (mElapsedTimeMillis ^ (mElapsedTimeMillis >>> 32));
        result = 31 * result + (int) (mTotalBytes ^ (mTotalBytes >>> 32));
        return result;
    }

    @NativeCallable
    public static class Builder
    {
        /**
         * Not final, because createSamples sets it to null to end the builder's use.
         */
        private List<ThroughputSample> mSamples = new ArrayList<>();

        public ThroughputSample.Builder addSample(
            final long elapsedTimeMillis,
            final long totalBytes
        )
        {

            mSamples.add(new ThroughputSample(elapsedTimeMillis, totalBytes));

            return this;
        }

        public List<ThroughputSample> createSamples()
        {
            // The caller receives the builder's own list, not a copy. After this call addSample
            // throws NullPointerException and a second createSamples returns null, so each builder
            // produces exactly one list.
            final List<ThroughputSample> samples = mSamples;

            // Ensure builders can't be reused to create samples
            mSamples = null;

            return samples;
        }
    }
}
