/*
 * Java face of a throughput calculator whose state and logic sit behind native methods. The
 * constructor hands the target bytes, target duration, sample count and useSuperSpeed flag to
 * ctorNative, and every later operation is a native call. The handle to the native object is kept
 * in a NativeHybridMixin through getNativeInstance and setNativeInstance. When the object is
 * finalized, shutdownNative runs before the superclass finalizer.
 */
package com.dranenor.speedtest.suite;

import com.dranenor.annotations.NativeCallable;
import com.dranenor.speedtest.v3suite.NativeHybrid;

import java.util.concurrent.atomic.AtomicReference;

@NativeCallable
public class ThroughputCalculator implements NativeHybrid
{

    private final NativeHybridMixin mHybrid = new NativeHybridMixin();

    public ThroughputCalculator(long totalTargetBytes,
                                int totalTargetDurationSecs,
                                int numberOfSamples,
                                boolean useSuperSpeed)
    {

        ctorNative(totalTargetBytes, totalTargetDurationSecs, numberOfSamples, useSuperSpeed);
    }

    //  getNativeInstance and setNativeInstance delegated to NativeHybridMixin
    @Override
    public long getNativeInstance()
    {
        return mHybrid.getNativeInstance();
    }

    @Override
    public long setNativeInstance(long nativeInstance)
    {
        return mHybrid.setNativeInstance(nativeInstance);
    }

    /**
     * The garbage collector decides when finalization happens, so shutdownNative runs at some
     * point after the last reference is dropped, not at a fixed moment.
     */
    @Override
    protected void finalize() throws Throwable
    {
        shutdownNative();
        super.finalize();
    }

    private native void ctorNative(long totalTargetBytes,
                                   int totalTargetDurationSecs,
                                   int numberOfSamples,
                                   boolean useSuperSpeed);

    /**
     * Updates the estimated progress and records the sample to be used in the final result.
     */
    public native void recordProgress(long totalBytes, AtomicReference<String> message);

    public native void finalizeResult();

    public native Reading getReading();

    public native float getProgress();

    public native void setDesiredNumberOfSamples(int desiredNumberOfSamples);

    native long getTotalTargetBytes();

    native long getTotalTargetDurationSecs();

    native void shutdownNative();

    public native void setUseSuperSpeed(boolean useSuperSpeed);
}
