/*
 * Lets a Java object carry the address of its native counterpart as a long, with NULL_PTR (0)
 * meaning none. NativeHybridMixin holds the pointer in a volatile field, and other classes
 * delegate to it.
 */
package com.dranenor.speedtest.v3suite;

import com.dranenor.annotations.NativeCallable;

@NativeCallable
public interface NativeHybrid {
    long NULL_PTR = 0;

    long getNativeInstance();
    long setNativeInstance(long ptr);

    @NativeCallable
    class NativeHybridMixin implements NativeHybrid {
        private volatile long mNativePtr = NULL_PTR;

        @Override
        public long getNativeInstance()
        {
            return mNativePtr;
        }

        @Override
        public long setNativeInstance(long nativePtr)
        {
            long oldPtr = mNativePtr;
            mNativePtr = nativePtr;
            return oldPtr;
        }
    }
}
