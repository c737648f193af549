/*
 * A Java handle for a native speed test suite that runs over a JniCommandLoop. Two factories
 * choose between a full suite with latency, download and upload stages, which needs a result id,
 * and a latency-only suite. The constructor validates its arguments, records the stage list in
 * Java, then initializes the matching native object. Every other call forwards to native code,
 * with the native pointer kept in the mixin.
 */
package com.dranenor.speedtest.v3suite;

import android.text.TextUtils;

import com.dranenor.annotations.NativeCallable;
import com.dranenor.speedtest.suite.InterfaceInfo;
import com.dranenor.speedtest.suite.ResolveHostReport;
import com.dranenor.speedtestengine.Stage;

import java.util.ArrayList;
import java.util.List;

@NativeCallable
public class Suite implements NativeHybrid
{
    private final List<Stage> mStages;
    private final NativeHybridMixin mHybrid = new NativeHybridMixin();

    public static Suite createLDUSuite(
            JniCommandLoop loop,
            String host,
            int port,
            SuiteConfigV3 config,
            String resultId)
    {
        // useLoadedStages is true here, so resultId must be non-empty or the constructor throws
        // IllegalArgumentException.
        return new Suite(loop, host, port, config, true, resultId);
    }

    public static Suite createLatencySuite(
            JniCommandLoop loop,
            String host,
            int port,
            SuiteConfigV3 config)
    {
        // No result id is needed, since the latency-only path never checks or passes one.
        return new Suite(loop, host, port, config, false, null);
    }

    protected void finalize() throws Throwable {
        // Native teardown is tied to finalization; this class has no explicit close method.
        shutdownNative();
        super.finalize();
    }

    protected Suite(JniCommandLoop loop,
                    String host,
                    int port,
                    SuiteConfigV3 config,
                    boolean useLoadedStages,
                    String resultId)
    {
        // A null loop or host fails before either native initializer is called.
        if (loop == null) {
            throw new NullPointerException("jni loop is null");
        }

        if (host == null) {
            throw new NullPointerException("host is null");
        }

        // TextUtils.isEmpty treats both null and "" as missing, so the full suite rejects either.
        if (useLoadedStages && TextUtils.isEmpty(resultId)) {
            throw new IllegalArgumentException("Session id required for ldu");
        }

        if (useLoadedStages) {
            // The stage order Latency, Download, Upload is fixed here and is what getStages
            // reports.
            mStages = new ArrayList<>(3);
            mStages.add(Stage.Latency);
            mStages.add(Stage.Download);
            mStages.add(Stage.Upload);
            initializeNativeLDU(loop, host, port, config, resultId);
        } else {
            mStages = new ArrayList<>(1);
            mStages.add(Stage.Latency);
            initializeNativeL(loop, host, port, config);
        }
    }

    public void setProgressListener(ProgressListener listener)
    {
        setProgressListenerNative(listener);
    }

    /**
     * Returns the internal list itself, so changes made by a caller alter what later callers see.
     */
    public List<Stage> getStages()
    {
        return mStages;
    }

    public void startNextStage()
    {
        startNextStageNative();
    }

    public void cancel()
    {
        cancelNative();
    }

    public ResolveHostReport getResolveHostReport()
    {
        return getResolveHostReportNative();
    }

    public InterfaceInfo getInterfaceInfo()
    {
        return getInterfaceInfoNative();
    }

    // NativeHybrid methods
    public long getNativeInstance()
    {
        return mHybrid.getNativeInstance();
    }

    public long setNativeInstance(long instance)
    {
        return mHybrid.setNativeInstance(instance);
    }

    // Native methods
    protected native void initializeNativeLDU(JniCommandLoop loop,
                                              String host,
                                              int port,
                                              SuiteConfigV3 config,
                                              String resultId);
    protected native void initializeNativeL(JniCommandLoop loop,
                                              String host,
                                              int port,
                                              SuiteConfigV3 config);
    protected native void shutdownNative();
    private native void setProgressListenerNative(ProgressListener listener);
    private native void startNextStageNative();
    private native void cancelNative();
    private native ResolveHostReport getResolveHostReportNative();
    private native InterfaceInfo getInterfaceInfoNative();
}
