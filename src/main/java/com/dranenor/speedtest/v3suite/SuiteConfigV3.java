/*
 * Holds the extra settings for a speed-test suite on top of those inherited from SuiteConfig.
 * These cover latency algorithm, packet-loss probing, endpoint selection, IPv6, the dynamic stop
 * settings, separate upload and download connection scaling, socket buffer sizes and throughput
 * statistics. Instances are plain mutable holders. Only the latency algorithm and endpoint mode
 * setters check their input; every other setter stores what it is given. The copy constructor,
 * equals and hashCode each walk the same full field list and first defer to SuiteConfig, so a new
 * field must be added to all three to keep copies equal and hashes consistent.
 */
package com.dranenor.speedtest.v3suite;

import com.dranenor.annotations.NativeCallable;
import com.dranenor.speedtest.suite.SuiteConfig;

@NativeCallable
public class SuiteConfigV3 extends SuiteConfig {

    /**
     * The two values setLatencyAlgorithm accepts; any other int is rejected there.
     */
    public static final int LATENCY_ALGO_MIN = 0;
    public static final int LATENCY_ALGO_MEAN = 1;
    /**
     * The two values setSelectEndpointMode accepts. They share the numbers 0 and 1 with the
     * latency constants but form a separate domain, so the two sets must not be mixed.
     */
    public static final int MODE_FIRST_REACHABLE = 0;
    public static final int MODE_FIRST_RECORD = 1;

    /**
     * Set explicitly to LATENCY_ALGO_MIN, which is 0 and so matches the Java default anyway. Every
     * other field relies on the defaults of 0, 0.0 or false, so a fresh instance has
     * mSelectEndpointMode equal to MODE_FIRST_REACHABLE and all scaling, dynamic and stats flags
     * off.
     */
    private int mLatencyAlgorithm = LATENCY_ALGO_MIN;
    /**
     * No setter in this class range-checks this field or any below it except mSelectEndpointMode,
     * so negative or zero counts, delays, periods and sizes are stored as given.
     */
    private int mPacketLossCount;
    private int mPacketLossDelayMillis;
    private int mSelectEndpointMode;
    private boolean mDisableIpv6;
    /**
     * Fema and Sema periods are independent ints; nothing here ties one to the other or requires
     * an ordering between them.
     */
    private int mDynamicFemaPeriod;
    private int mDynamicSemaPeriod;
    private int mDynamicStopCount;
    private int mDynamicStopDelta;
    private boolean mDynamicEndStopEnabled;
    private boolean mDynamicEndReportEnabled;
    private boolean mDynamicLoggingEnabled;
    private boolean mDynamicStopUseAverageBandwidth;
    /**
     * The upload scaling group below is mirrored field for field by the download group starting at
     * mDownloadConnectionScalingEnabled. The two groups are copied, compared and hashed
     * separately, so changing one never affects the other.
     */
    private boolean mUploadConnectionScalingEnabled;
    private int mUploadConnectionScalingMinLatency;
    private int mUploadConnectionScalingMinBandwidth;
    private int mUploadConnectionScalingEstimatedWindowSize;
    /**
     * The latency multiplier and constant are the only double fields. equals compares them with
     * Double.compare rather than ==, and hashCode uses their raw bit patterns.
     */
    private double mUploadConnectionScalingLatencyMultiplier;
    private double mUploadConnectionScalingLatencyConstant;
    private int mUploadConnectionScalingMaxScalingPerAttempt;
    private int mUploadConnectionScalingMaxConnections;
    private boolean mDownloadConnectionScalingEnabled;
    private int mDownloadConnectionScalingMinLatency;
    private int mDownloadConnectionScalingMinBandwidth;
    private int mDownloadConnectionScalingEstimatedWindowSize;
    private double mDownloadConnectionScalingLatencyMultiplier;
    private double mDownloadConnectionScalingLatencyConstant;
    private int mDownloadConnectionScalingMaxScalingPerAttempt;
    private int mDownloadConnectionScalingMaxConnections;
    /**
     * Socket buffer sizes are stored unchecked; 0 stays 0 here.
     */
    private int mConnectionSndBufferSize;
    private int mConnectionRcvBufferSize;
    private boolean mUsePo3x;
    private boolean mIsEnableThroughputStats;
    private int mThroughputMinUpdateFrequency;

    /**
     * Leaves every field at the defaults described above; SuiteConfig's no-argument constructor
     * runs implicitly first.
     */
    public SuiteConfigV3() {
    }

    /**
     * Passes other to the SuiteConfig constructor for inherited state, then copies each of this
     * class's fields. All of these fields are primitives, so later changes to either object do not
     * show up in the other. A null other fails with NullPointerException no later than the first
     * field read.
     */
    public SuiteConfigV3(SuiteConfigV3 other) {
        super(other);
        mLatencyAlgorithm = other.mLatencyAlgorithm;
        mPacketLossCount = other.mPacketLossCount;
        mPacketLossDelayMillis = other.mPacketLossDelayMillis;
        mSelectEndpointMode = other.mSelectEndpointMode;
        mDisableIpv6 = other.mDisableIpv6;
        mDynamicFemaPeriod = other.mDynamicFemaPeriod;
        mDynamicSemaPeriod = other.mDynamicSemaPeriod;
        mDynamicStopCount = other.mDynamicStopCount;
        mDynamicStopDelta = other.mDynamicStopDelta;
        mDynamicEndStopEnabled = other.mDynamicEndStopEnabled;
        mDynamicEndReportEnabled = other.mDynamicEndReportEnabled;
        mDynamicLoggingEnabled = other.mDynamicLoggingEnabled;
        mDynamicStopUseAverageBandwidth = other.mDynamicStopUseAverageBandwidth;
        mUploadConnectionScalingEnabled = other.mUploadConnectionScalingEnabled;
        mUploadConnectionScalingMinLatency = other.mUploadConnectionScalingMinLatency;
        mUploadConnectionScalingMinBandwidth = other.mUploadConnectionScalingMinBandwidth;
        mUploadConnectionScalingEstimatedWindowSize = other.mUploadConnectionScalingEstimatedWindowSize;
        mUploadConnectionScalingLatencyMultiplier = other.mUploadConnectionScalingLatencyMultiplier;
        mUploadConnectionScalingLatencyConstant = other.mUploadConnectionScalingLatencyConstant;
        mUploadConnectionScalingMaxScalingPerAttempt = other.mUploadConnectionScalingMaxScalingPerAttempt;
        mUploadConnectionScalingMaxConnections = other.mUploadConnectionScalingMaxConnections;
        mDownloadConnectionScalingEnabled = other.mDownloadConnectionScalingEnabled;
        mDownloadConnectionScalingMinLatency = other.mDownloadConnectionScalingMinLatency;
        mDownloadConnectionScalingMinBandwidth = other.mDownloadConnectionScalingMinBandwidth;
        mDownloadConnectionScalingEstimatedWindowSize = other.mDownloadConnectionScalingEstimatedWindowSize;
        mDownloadConnectionScalingLatencyMultiplier = other.mDownloadConnectionScalingLatencyMultiplier;
        mDownloadConnectionScalingLatencyConstant = other.mDownloadConnectionScalingLatencyConstant;
        mDownloadConnectionScalingMaxScalingPerAttempt = other.mDownloadConnectionScalingMaxScalingPerAttempt;
        mDownloadConnectionScalingMaxConnections = other.mDownloadConnectionScalingMaxConnections;
        mConnectionSndBufferSize = other.mConnectionSndBufferSize;
        mConnectionRcvBufferSize = other.mConnectionRcvBufferSize;
        mUsePo3x = other.mUsePo3x;
        mIsEnableThroughputStats = other.mIsEnableThroughputStats;
        mThroughputMinUpdateFrequency = other.mThroughputMinUpdateFrequency;
    }

    public int getLatencyAlgorithm() {
        return mLatencyAlgorithm;
    }

    /**
     * Cases fall through from LATENCY_ALGO_MIN to LATENCY_ALGO_MEAN, so both reach the same
     * assignment. For example, 1 is stored, while 2 throws IllegalArgumentException with message
     * "Unknown latency algorithm: 2" and leaves the previous value untouched.
     */
    public void setLatencyAlgorithm(int latencyAlgorithm) {
        switch (latencyAlgorithm) {
            case LATENCY_ALGO_MIN:
            case LATENCY_ALGO_MEAN:
                mLatencyAlgorithm = latencyAlgorithm;
                break;
            default:
                throw new IllegalArgumentException("Unknown latency algorithm: " + latencyAlgorithm);
        }
    }

    public int getPacketLossCount() {
        return mPacketLossCount;
    }

    /**
     * Stored without checks; the value is kept exactly as passed.
     */
    public void setPacketLossCount(int packetLossCount) {
        mPacketLossCount = packetLossCount;
    }

    public int getPacketLossDelayMillis() {
        return mPacketLossDelayMillis;
    }

    public void setPacketLossDelayMillis(int packetLossDelayMillis) {
        mPacketLossDelayMillis = packetLossDelayMillis;
    }

    public int getSelectEndpointMode() {
        return mSelectEndpointMode;
    }

    /**
     * Same fall-through pattern as setLatencyAlgorithm: 0 and 1 are stored, and any other value
     * such as -1 throws IllegalArgumentException before the field is written, so the old mode
     * survives a rejected call.
     */
    public void setSelectEndpointMode(int endpointMode) {
        switch (endpointMode) {
            case MODE_FIRST_REACHABLE:
            case MODE_FIRST_RECORD:
                mSelectEndpointMode = endpointMode;
                break;
            default:
                throw new IllegalArgumentException("Unknown selection mode: " +
                        endpointMode);
        }
    }

    public boolean isDisableIpv6() {
        return mDisableIpv6;
    }

    public void setDisableIpv6(boolean disableIpv6) {
        mDisableIpv6 = disableIpv6;
    }

    public int getDynamicFemaPeriod() {
        return mDynamicFemaPeriod;
    }

    public void setDynamicFemaPeriod(int dynamicFemaPeriod) {
        mDynamicFemaPeriod = dynamicFemaPeriod;
    }

    public int getDynamicSemaPeriod() {
        return mDynamicSemaPeriod;
    }

    public void setDynamicSemaPeriod(int dynamicSemaPeriod) {
        mDynamicSemaPeriod = dynamicSemaPeriod;
    }

    public int getDynamicStopCount() {
        return mDynamicStopCount;
    }

    /**
     * Stop count and stop delta are stored independently with no cross-check.
     */
    public void setDynamicStopCount(int dynamicStopCount) {
        mDynamicStopCount = dynamicStopCount;
    }

    public int getDynamicStopDelta() {
        return mDynamicStopDelta;
    }

    public void setDynamicStopDelta(int dynamicStopDelta) {
        mDynamicStopDelta = dynamicStopDelta;
    }

    public boolean isDynamicEndStopEnabled() {
        return mDynamicEndStopEnabled;
    }

    public void setDynamicEndStopEnabled(boolean dynamicEndStopEnabled) {
        mDynamicEndStopEnabled = dynamicEndStopEnabled;
    }

    public boolean isDynamicEndReportEnabled() {
        return mDynamicEndReportEnabled;
    }

    public void setDynamicEndReportEnabled(boolean dynamicEndReportEnabled) {
        mDynamicEndReportEnabled = dynamicEndReportEnabled;
    }

    public boolean isDynamicLoggingEnabled() {
        return mDynamicLoggingEnabled;
    }

    public void setDynamicLoggingEnabled(boolean dynamicLoggingEnabled) {
        mDynamicLoggingEnabled = dynamicLoggingEnabled;
    }

    public boolean isDynamicStopUseAverageBandwidth() {
        return mDynamicStopUseAverageBandwidth;
    }

    public void setDynamicStopUseAverageBandwidth(boolean dynamicStopUseAverageBandwidth) {
        mDynamicStopUseAverageBandwidth = dynamicStopUseAverageBandwidth;
    }

    public boolean isUploadConnectionScalingEnabled() {
        return mUploadConnectionScalingEnabled;
    }

    /**
     * Only records the flag; the scaling parameters below keep their values whether or not scaling
     * is enabled.
     */
    public void setUploadConnectionScalingEnabled(boolean enabled) {
        mUploadConnectionScalingEnabled = enabled;
    }

    public int getUploadConnectionScalingMinLatency() {
        return mUploadConnectionScalingMinLatency;
    }

    public void setUploadConnectionScalingMinLatency(int minLatency) {
        mUploadConnectionScalingMinLatency = minLatency;
    }

    public int getUploadConnectionScalingMinBandwidth() {
        return mUploadConnectionScalingMinBandwidth;
    }

    public void setUploadConnectionScalingMinBandwidth(int minBandwidth) {
        mUploadConnectionScalingMinBandwidth = minBandwidth;
    }

    public int getUploadConnectionScalingEstimatedWindowSize() {
        return mUploadConnectionScalingEstimatedWindowSize;
    }

    public void setUploadConnectionScalingEstimatedWindowSize(int estimatedWindowSize) {
        mUploadConnectionScalingEstimatedWindowSize = estimatedWindowSize;
    }

    public double getUploadConnectionScalingLatencyMultiplier() {
        return mUploadConnectionScalingLatencyMultiplier;
    }

    public void setUploadConnectionScalingLatencyMultiplier(double latencyMultiplier) {
        mUploadConnectionScalingLatencyMultiplier = latencyMultiplier;
    }

    public double getUploadConnectionScalingLatencyConstant() {
        return mUploadConnectionScalingLatencyConstant;
    }

    public void setUploadConnectionScalingLatencyConstant(double latencyConstant) {
        mUploadConnectionScalingLatencyConstant = latencyConstant;
    }

    public int getUploadConnectionScalingMaxScalingPerAttempt() {
        return mUploadConnectionScalingMaxScalingPerAttempt;
    }

    public void setUploadConnectionScalingMaxScalingPerAttempt(int maxScalingPerAttempt) {
        mUploadConnectionScalingMaxScalingPerAttempt = maxScalingPerAttempt;
    }

    public int getUploadConnectionScalingMaxConnections() {
        return mUploadConnectionScalingMaxConnections;
    }

    public void setUploadConnectionScalingMaxConnections(int maxConnections) {
        mUploadConnectionScalingMaxConnections = maxConnections;
    }

    public boolean isDownloadConnectionScalingEnabled() {
        return mDownloadConnectionScalingEnabled;
    }

    /**
     * Download counterpart of setUploadConnectionScalingEnabled, stored separately from it.
     */
    public void setDownloadConnectionScalingEnabled(boolean enabled) {
        mDownloadConnectionScalingEnabled = enabled;
    }

    public int getDownloadConnectionScalingMinLatency() {
        return mDownloadConnectionScalingMinLatency;
    }

    public void setDownloadConnectionScalingMinLatency(int minLatency) {
        mDownloadConnectionScalingMinLatency = minLatency;
    }

    public int getDownloadConnectionScalingMinBandwidth() {
        return mDownloadConnectionScalingMinBandwidth;
    }

    public void setDownloadConnectionScalingMinBandwidth(int minBandwidth) {
        mDownloadConnectionScalingMinBandwidth = minBandwidth;
    }

    public int getDownloadConnectionScalingEstimatedWindowSize() {
        return mDownloadConnectionScalingEstimatedWindowSize;
    }

    public void setDownloadConnectionScalingEstimatedWindowSize(int estimatedWindowSize) {
        mDownloadConnectionScalingEstimatedWindowSize = estimatedWindowSize;
    }

    public double getDownloadConnectionScalingLatencyMultiplier() {
        return mDownloadConnectionScalingLatencyMultiplier;
    }

    public void setDownloadConnectionScalingLatencyMultiplier(double latencyMultiplier) {
        mDownloadConnectionScalingLatencyMultiplier = latencyMultiplier;
    }

    public double getDownloadConnectionScalingLatencyConstant() {
        return mDownloadConnectionScalingLatencyConstant;
    }

    public void setDownloadConnectionScalingLatencyConstant(double latencyConstant) {
        mDownloadConnectionScalingLatencyConstant = latencyConstant;
    }

    public int getDownloadConnectionScalingMaxScalingPerAttempt() {
        return mDownloadConnectionScalingMaxScalingPerAttempt;
    }

    public void setDownloadConnectionScalingMaxScalingPerAttempt(int maxScalingPerAttempt) {
        mDownloadConnectionScalingMaxScalingPerAttempt = maxScalingPerAttempt;
    }

    public int getDownloadConnectionScalingMaxConnections() {
        return mDownloadConnectionScalingMaxConnections;
    }

    public void setDownloadConnectionScalingMaxConnections(int maxConnections) {
        mDownloadConnectionScalingMaxConnections = maxConnections;
    }

    /**
     * Here the setter comes before the getter, unlike the rest of the class; the order has no
     * effect on behaviour.
     */
    public void setConnectionSndBufferSize(int sndBufferSize) {
        mConnectionSndBufferSize = sndBufferSize;
    }

    public int getConnectionSndBufferSize() {
        return mConnectionSndBufferSize;
    }

    public void setConnectionRcvBufferSize(int rcvBufferSize) {
        mConnectionRcvBufferSize = rcvBufferSize;
    }

    public int getConnectionRcvBufferSize() {
        return mConnectionRcvBufferSize;
    }

    public boolean isUsePo3x() {
        return mUsePo3x;
    }

    public void setUsePo3x(boolean usePo3x) {
        mUsePo3x = usePo3x;
    }

    /**
     * The setter drops the "is" prefix that the field and getter carry; the pair still reads and
     * writes mIsEnableThroughputStats.
     */
    public void setEnableThroughputStats(boolean isEnableThroughputStats) {
        mIsEnableThroughputStats = isEnableThroughputStats;
    }

    public boolean isEnableThroughputStats() {
        return mIsEnableThroughputStats;
    }

    public void setThroughputMinUpdateFrequency(int throughputMinUpdateFrequency) {
        mThroughputMinUpdateFrequency = throughputMinUpdateFrequency;
    }

    public int getThroughputMinUpdateFrequency() {
        return mThroughputMinUpdateFrequency;
    }

    /**
     * Equality requires the same runtime class, equal inherited state and equal values in every
     * field of this class. It returns false at the first mismatch, checking fields in the same
     * order the copy constructor and hashCode use.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass is compared instead of instanceof, so a plain SuiteConfig, or any subclass of
        // SuiteConfigV3, never equals a SuiteConfigV3 even when all shared values match. This
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited fields are compared first; if they differ, none of this class's fields are
        // examined.
        if (!super.equals(o)) return false;

        SuiteConfigV3 that = (SuiteConfigV3) o;

        if (mLatencyAlgorithm != that.mLatencyAlgorithm) return false;
        if (mPacketLossCount != that.mPacketLossCount) return false;
        if (mPacketLossDelayMillis != that.mPacketLossDelayMillis) return false;
        if (mSelectEndpointMode != that.mSelectEndpointMode) return false;
        if (mDisableIpv6 != that.mDisableIpv6) return false;
        if (mDynamicFemaPeriod != that.mDynamicFemaPeriod) return false;
        if (mDynamicSemaPeriod != that.mDynamicSemaPeriod) return false;
        if (mDynamicStopCount != that.mDynamicStopCount) return false;
        if (mDynamicStopDelta != that.mDynamicStopDelta) return false;
        if (mDynamicEndStopEnabled != that.mDynamicEndStopEnabled) return false;
        if (mDynamicEndReportEnabled != that.mDynamicEndReportEnabled) return false;
        if (mDynamicLoggingEnabled != that.mDynamicLoggingEnabled) return false;
        if (mDynamicStopUseAverageBandwidth != that.mDynamicStopUseAverageBandwidth) return false;
        if (mUploadConnectionScalingEnabled != that.mUploadConnectionScalingEnabled) return false;
        if (mUploadConnectionScalingMinLatency != that.mUploadConnectionScalingMinLatency)
            return false;
        if (mUploadConnectionScalingMinBandwidth != that.mUploadConnectionScalingMinBandwidth)
            return false;
        if (mUploadConnectionScalingEstimatedWindowSize !=
                that.mUploadConnectionScalingEstimatedWindowSize)
            return false;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0. This matches
        // the doubleToLongBits hashing, so objects that are equal here always produce the same
        // hashCode.
        if (Double.compare(that.mUploadConnectionScalingLatencyMultiplier,
                mUploadConnectionScalingLatencyMultiplier) != 0) return false;
        if (Double.compare(that.mUploadConnectionScalingLatencyConstant,
                mUploadConnectionScalingLatencyConstant) != 0) return false;
        if (mUploadConnectionScalingMaxScalingPerAttempt !=
                that.mUploadConnectionScalingMaxScalingPerAttempt)
            return false;
        if (mUploadConnectionScalingMaxConnections != that.mUploadConnectionScalingMaxConnections)
            return false;
        if (mDownloadConnectionScalingEnabled != that.mDownloadConnectionScalingEnabled)
            return false;
        if (mDownloadConnectionScalingMinLatency != that.mDownloadConnectionScalingMinLatency)
            return false;
        if (mDownloadConnectionScalingMinBandwidth != that.mDownloadConnectionScalingMinBandwidth)
            return false;
        if (mDownloadConnectionScalingEstimatedWindowSize !=
                that.mDownloadConnectionScalingEstimatedWindowSize)
            return false;
        // Same Double.compare rule as the upload doubles, applied to the download multiplier and
        // constant.
        if (Double.compare(that.mDownloadConnectionScalingLatencyMultiplier,
                mDownloadConnectionScalingLatencyMultiplier) != 0) return false;
        if (Double.compare(that.mDownloadConnectionScalingLatencyConstant,
                mDownloadConnectionScalingLatencyConstant) != 0) return false;
        if (mDownloadConnectionScalingMaxScalingPerAttempt !=
                that.mDownloadConnectionScalingMaxScalingPerAttempt)
            return false;
        if (mDownloadConnectionScalingMaxConnections != that.mDownloadConnectionScalingMaxConnections)
            return false;
        if (mConnectionSndBufferSize != that.mConnectionSndBufferSize) return false;
        if (mConnectionRcvBufferSize != that.mConnectionRcvBufferSize) return false;
        if (mUsePo3x != that.mUsePo3x) return false;
        if (mIsEnableThroughputStats != that.mIsEnableThroughputStats) return false;
        // The last field's comparison is returned directly instead of through another if.
        return mThroughputMinUpdateFrequency == that.mThroughputMinUpdateFrequency;
    }

    @Override
    public int hashCode() {
        // Starts from the inherited hash and folds in each field as result = 31 * result +
        // fieldHash, in the same order as equals. Overflow wraps silently, which is acceptable for
        // a hash. Booleans contribute 1 or 0.
        int result = super.hashCode();
        // Example: if super.hashCode() were 7 and mLatencyAlgorithm were 1, result becomes 31 * 7
        // + 1 = 218.
        result = 31 * result + mLatencyAlgorithm;
        result = 31 * result + mPacketLossCount;
        result = 31 * result + mPacketLossDelayMillis;
        result = 31 * result + mSelectEndpointMode;
        result = 31 * result + (mDisableIpv6 ? 1 : 0);
        result = 31 * result + mDynamicFemaPeriod;
        result = 31 * result + mDynamicSemaPeriod;
        result = 31 * result + mDynamicStopCount;
        result = 31 * result + mDynamicStopDelta;
        result = 31 * result + (mDynamicEndStopEnabled ? 1 : 0);
        result = 31 * result + (mDynamicEndReportEnabled ? 1 : 0);
        result = 31 * result + (mDynamicLoggingEnabled ? 1 : 0);
        result = 31 * result + (mDynamicStopUseAverageBandwidth ? 1 : 0);
        result = 31 * result + (mUploadConnectionScalingEnabled ? 1 : 0);
        result = 31 * result + mUploadConnectionScalingMinLatency;
        result = 31 * result + mUploadConnectionScalingMinBandwidth;
        result = 31 * result + mUploadConnectionScalingEstimatedWindowSize;
        // One scratch long is reused for all four doubles.
        long temp;
        temp = Double.doubleToLongBits(mUploadConnectionScalingLatencyMultiplier);
        // Folds the 64-bit pattern into 32 bits by XOR-ing the high half into the low half, the
        // same way Double.hashCode does. For 1.0 the bits are 0x3FF0000000000000, so the high half
        // 0x3FF00000 XOR the low half 0 gives 0x3FF00000 (1072693248).
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mUploadConnectionScalingLatencyConstant);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + mUploadConnectionScalingMaxScalingPerAttempt;
        result = 31 * result + mUploadConnectionScalingMaxConnections;
        result = 31 * result + (mDownloadConnectionScalingEnabled ? 1 : 0);
        result = 31 * result + mDownloadConnectionScalingMinLatency;
        result = 31 * result + mDownloadConnectionScalingMinBandwidth;
        result = 31 * result + mDownloadConnectionScalingEstimatedWindowSize;
        temp = Double.doubleToLongBits(mDownloadConnectionScalingLatencyMultiplier);
        // The download doubles are hashed the same way as the upload ones, so both groups stay
        // consistent with the Double.compare checks in equals.
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(mDownloadConnectionScalingLatencyConstant);
        result = 31 * result + (int) (temp ^ (temp >>> 32));
        result = 31 * result + mDownloadConnectionScalingMaxScalingPerAttempt;
        result = 31 * result + mDownloadConnectionScalingMaxConnections;
        result = 31 * result + mConnectionSndBufferSize;
        result = 31 * result + mConnectionRcvBufferSize;
        result = 31 * result + (mUsePo3x ? 1 : 0);
        result = 31 * result + (mIsEnableThroughputStats ? 1 : 0);
        // The last field appended; a field added to equals must also be appended here, or equal
        // objects could hash differently.
        result = 31 * result + mThroughputMinUpdateFrequency;
        return result;
    }
}
