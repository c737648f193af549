/*
 * Runs a native command loop on its own daemon thread. The constructor creates the native side,
 * start launches a thread whose run calls runNative, and shutdown asks the native side to stop.
 * The native pointer lives in a NativeHybridMixin.
 */
package com.dranenor.speedtest.v3suite;

import com.dranenor.annotations.NativeCallable;

import java.util.concurrent.atomic.AtomicBoolean;

@NativeCallable
public class JniCommandLoop implements NativeHybrid, Runnable
{
    private Thread mThread;
    private final AtomicBoolean mIsStarted = new AtomicBoolean(false);
    private final AtomicBoolean mIsShutdown = new AtomicBoolean(false);

    private final NativeHybridMixin mHybrid = new NativeHybridMixin();

    public JniCommandLoop() {
        initializeNative();
    }

    public void start()
    {
        // start may be called only once per object; a second call throws, even after shutdown.
        if (!mIsStarted.compareAndSet(false,true)) {
            throw new IllegalStateException("Already started");
        }

        mThread = new Thread(this, "JniCommandLoop " + System.identityHashCode(this));
        // A daemon thread, so a still-running loop never keeps the JVM from exiting.
        mThread.setDaemon(true);
        mThread.start();
    }

    public void run()
    {
        runNative();
    }

    public void shutdown()
    {
        // The compare-and-set lets shutdownNative run at most once, whether shutdown is called
        // explicitly or by finalize.
        if (mIsShutdown.compareAndSet(false, true)) {
            shutdownNative();
        }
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

    protected void finalize() throws Throwable
    {
        shutdown();
        super.finalize();
    }

    // Native methods
    private native void shutdownNative();
    private native void initializeNative();
    private native void runNative();
}
