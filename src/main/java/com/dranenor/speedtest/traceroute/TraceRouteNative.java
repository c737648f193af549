/*
 * Java side of a trace route that runs in native code. The constructor stores the host and then
 * creates the native peer through ctorNative, and the peer's handle is kept in the NativeHybrid
 * mixin through get/setNativeInstance. begin and cancel go straight to native methods. setListener
 * wraps the caller's listener so that native callbacks are replayed on the UI thread, and finalize
 * releases the peer with shutdownNative when the object is collected.
 */
package com.dranenor.speedtest.traceroute;

import bolts.Task;

import com.dranenor.annotations.NativeCallable;
import com.dranenor.speedtest.suite.SuiteError;
import com.dranenor.speedtest.v3suite.JniCommandLoop;
import com.dranenor.speedtest.v3suite.NativeHybrid;

import java.util.concurrent.Callable;

@NativeCallable
public class TraceRouteNative implements TraceRoute, NativeHybrid {

    /**
     * Passed to ctorNative as the useMonotonicClock argument on every construction.
     */
    private static final boolean USE_MONOTONIC_CLOCK = true;

    /**
     * Owns the native instance handle: setNativeInstance replaces it and getNativeInstance reads
     * it.
     */
    private final NativeHybrid.NativeHybridMixin mHybrid
        = new NativeHybrid.NativeHybridMixin();

    private final String mHost;

    public TraceRouteNative(String host, int numHops, int numQueries, JniCommandLoop loop) {
        mHost = host;
        ctorNative(host, numHops, numQueries, USE_MONOTONIC_CLOCK, loop);
    }

    @Override
    public long getNativeInstance() {
        return mHybrid.getNativeInstance();
    }

    @Override
    public long setNativeInstance(long newInstance) {
        return mHybrid.setNativeInstance(newInstance);
    }

    @Override
    public void setListener(TraceRouteListener listener) {
        // Only the wrapper is handed to native code, so the caller's listener runs its callbacks
        // on the UI thread and not on the calling native thread.
        setListenerNative(new ThreadedListener(listener));
    }

    @Override
    public String getHost() {
        return mHost;
    }

    @Override
    protected void finalize() throws Throwable {
        // Native resources are released before super.finalize runs. If shutdownNative throws,
        // super.finalize is skipped.
        shutdownNative();

        // Allow the garbage collector to run finalize in the super
        // classes
        super.finalize();
    }

    private native void ctorNative(String host, int numHops, int numQueries, boolean useMonotonicClock, JniCommandLoop loop);

    @Override
    public native void begin();

    @Override
    public native void cancel();

    protected native void setListenerNative(TraceRouteListener listener);

    native void shutdownNative();


    /**
     * Wraps each callback in a Callable and hands it to Task.call with Task.UI_THREAD_EXECUTOR. Arguments are captured as
     * finals, so the values sent by native code are the ones the delegate receives.
     */
    protected static class ThreadedListener implements TraceRouteListener {

        private final TraceRouteListener delegate;

        public ThreadedListener(TraceRouteListener delegate) {
            this.delegate = delegate;
        }

        @Override
        public void onBegin(final String v4Address, final String v6Address) {
            // Task.call queues the Callable and returns a Task that is dropped here. An exception
            // thrown by the delegate is captured in that Task and never propagates back to the
            // native caller.
            Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    delegate.onBegin(v4Address, v6Address);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @Override
        public void onTraceHopCreated(final TraceHop traceHop) {
            Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    delegate.onTraceHopCreated(traceHop);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @Override
        public void onComplete(final long errorCode) {
            Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    delegate.onComplete(errorCode);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }

        @Override
        public void onError(final long errorCode, final SuiteError error) {
            Task.call(new Callable<Void>() {
                @Override
                public Void call() throws Exception {
                    delegate.onError(errorCode, error);
                    return null;
                }
            }, Task.UI_THREAD_EXECUTOR);
        }
    }
}
