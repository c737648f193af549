/*
 * Carries one measurement update from a speed test phase: the progress percent plus whichever of
 * bandwidth, bytes, elapsed time, latency, jitter or packet counts that phase produces. The static
 * factories fill the slots a phase does not use with UNDEFINED (-1), so readers must check for -1
 * before using a value. Percent is clamped on construction. Samples, throughput statistics and the
 * dynamic algorithm reading start null and are attached later through setters, and bandwidth can
 * also be replaced after construction.
 */
package com.dranenor.speedtest.suite;

import com.dranenor.annotations.NativeCallable;

import java.util.List;

@NativeCallable
public class Reading
{
    /**
     * Sentinel for fields that a factory leaves unset; where a long or float is expected it widens
     * to -1L or -1.0f, so every numeric slot shares the same marker.
     */
    public static final int UNDEFINED = -1;

    private final float mPercent;
    private long mBandwidth;
    private final long mBandwidthAvg;
    private final long mBytes;
    private final int mLatencyMillis;
    private final long mElapsedMillis;
    private final float mJitter;
    /**
     * Mutable companions to the final fields: they stay null until setSamples,
     * setThroughputStatistics or setDynamicAlgReading is called.
     */
    private List<ThroughputSample> mSamples;
    private List<ThroughputStatistics> mThroughputStatistics;
    private final int mPacketLossSent;
    private final int mPacketLossReceived;
    private DynamicAlgReading mDynamicAlgReading;

    public static Reading createTransfer(
            float percent,
            long bandwidth,
            long bandwidthAvg,
            long bytes,
            long elapsedMillis)
    {
        return new Reading(
                percent,
                bandwidth,
                bandwidthAvg,
                bytes,
                UNDEFINED,
                elapsedMillis,
                UNDEFINED,
                UNDEFINED,
                UNDEFINED
            );
    }

    /**
     * Same as createTransfer, except that the average bandwidth is left at UNDEFINED.
     */
    public static Reading createTransferNoAvg(
        float percent,
        long bandwidth,
        long bytes,
        long elapsedMillis)
    {
        return new Reading(
            percent,
            bandwidth,
            UNDEFINED,
            bytes,
            UNDEFINED,
            elapsedMillis,
            UNDEFINED,
            UNDEFINED,
            UNDEFINED
        );
    }

    public static Reading createLatency(
            float percent,
            int latencyMillis)
    {
        return new Reading(
                percent,
                UNDEFINED,
                UNDEFINED,
                UNDEFINED,
                latencyMillis,
                UNDEFINED,
                UNDEFINED,
                UNDEFINED,
                UNDEFINED
            );
    }

    public static Reading createLatencyWithJitter(
            float percent,
            int latencyMillis,
            float jitter)
    {
        return new Reading(
                percent,
                UNDEFINED,
                UNDEFINED,
                UNDEFINED,
                latencyMillis,
                UNDEFINED,
                jitter,
                UNDEFINED,
                UNDEFINED
            );
    }


    public static Reading createReadingWithPacketLoss(
            float percent,
            int packetLossSent,
            int packetLossReceived
    )
    {
        // Bandwidth and average bandwidth are both passed as the fixed value 200 here instead of
        // UNDEFINED, so a packet-loss reading does not show -1 in those slots.
        return new Reading(
            percent,
            200,
            200,
            UNDEFINED,
            UNDEFINED,
            UNDEFINED,
            UNDEFINED,
            packetLossSent,
            packetLossReceived
        );
    }

    public Reading(
            float percent,
            long bandwidth,
            long bandwidthAvg,
            long bytes,
            int latencyMillis,
            long elapsedMillis,
            float jitter,
            int packetLossSent,
            int packetLossReceived)
    {
        // Only percent is normalised; every other argument is stored as given, including negative
        // values other than UNDEFINED.
        mPercent = clampPercent(percent);
        mBandwidth = bandwidth;
        mBandwidthAvg = bandwidthAvg;
        mBytes = bytes;
        mLatencyMillis = latencyMillis;
        mElapsedMillis = elapsedMillis;
        mJitter = jitter;
        mPacketLossSent = packetLossSent;
        mPacketLossReceived = packetLossReceived;
    }

    public float getPercent()
    {
        return mPercent;
    }

    public long getBandwidth()
    {
        return mBandwidth;
    }

    /**
     * Replaces the bandwidth after construction. hashCode includes it, so changing it on an
     * instance held in a hash-based collection makes that entry unreachable by lookup.
     */
    public void setBandwidth(long bandwidth)
    {
        mBandwidth = bandwidth;
    }

    public long getBandwidthAvg()
    {
        return mBandwidthAvg;
    }

    public long getBytes()
    {
        return mBytes;
    }

    public long getElapsedMillis()
    {
        return mElapsedMillis;
    }

    public int getLatencyMillis()
    {
        return mLatencyMillis;
    }

    public float getJitter()
    {
        return mJitter;
    }

    public List<ThroughputSample> getSamples()
    {
        return mSamples;
    }

    public void setSamples(List<ThroughputSample> samples)
    {
        mSamples = samples;
    }

    public List<ThroughputStatistics> getThroughputStatistics()
    {
        return mThroughputStatistics;
    }

    public void setThroughputStatistics(List<ThroughputStatistics> throughoutStatistics)
    {
        mThroughputStatistics = throughoutStatistics;
    }

    public int getPacketLossSent()
    {
        return mPacketLossSent;
    }

    public int getPacketLossReceived()
    {
        return mPacketLossReceived;
    }

    public DynamicAlgReading getDynamicAlgReading()
    {
        return mDynamicAlgReading;
    }

    public void setDynamicAlgReading(DynamicAlgReading dynamicAlgReading)
    {
        mDynamicAlgReading = dynamicAlgReading;
    }

    @Override
    public String toString()
    {
        // Prints only percent, bandwidth, bytes and elapsed time; latency, jitter, packet counts
        // and the attached lists are left out.
        return "Reading [mPercent=" + mPercent +
                " mBandwidth=" + mBandwidth +
                " mBytes=" + mBytes +
                " mElapsedMillis=" + mElapsedMillis +
                "]";
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        Reading r = (Reading) o;

        // Float.compare is used rather than == so that NaN equals NaN and -0.0f differs from
        // +0.0f. Throughput statistics and the dynamic algorithm reading take no part in equality,
        // so readings that differ only there compare equal.
        if (Float.compare(r.mPercent, mPercent) != 0) return false;
        if (mLatencyMillis != r.mLatencyMillis) return false;
        if (Float.compare(r.mJitter, mJitter) != 0) return false;
        if (mBytes != r.mBytes) return false;
        if (mElapsedMillis != r.mElapsedMillis) return false;
        if (mBandwidthAvg != r.mBandwidthAvg) return false;
        if (mBandwidth != r.mBandwidth) return false;
        if (mPacketLossSent != r.mPacketLossSent) return false;
        if (mPacketLossReceived != r.mPacketLossReceived) return false;

        if (mSamples != null ? !mSamples.equals(r.mSamples) : r.mSamples != null) return false;

        return true;
    }

    @Override
    public int hashCode()
    {
        // Both +0.0f and -0.0f pass the == test against +0.0f, so both hash to 0. This stays
        // consistent with equals, because objects that equals tells apart may still share a hash
        // code.
        int result = mPercent != +0.0f ? Float.floatToIntBits(mPercent) : 0;
        result = 31 * result + mLatencyMillis;
        result = 31 * result + (mJitter != +0.0f ? Float.floatToIntBits(mJitter) : 0);
        result = 31 * result + (int) (mBytes ^ (mBytes >>> 32));
        result = 31 * result + (int) (mElapsedMillis ^ (mElapsedMillis >>> 32));
        result = 31 * result + (int) (mBandwidthAvg ^ (mBandwidthAvg >>> 32));
        result = 31 * result + (int) (mBandwidth ^ (mBandwidth >>> 32));
        result = 31 * result + (mSamples != null ? mSamples.hashCode() : 0);

        result = 31 * result + mPacketLossSent;
        result = 31 * result + mPacketLossReceived;

        return result;
    }

    /**
     * Limits percent to [0, 1]: 1.3 becomes 1.0 and -0.2 becomes 0.0. A NaN passes through
     * unchanged, because Math.max and Math.min both return NaN when either argument is NaN.
     */
    private static float clampPercent(float percent)
    {
        return Math.min(1.0f, Math.max(0.0f, percent));
    }
}
