/*
 * Used in place of an InMobi request when the SDK failed to initialize. Starting it only posts it
 * to the scheduler; when it runs, it tracks InMobiNotInitialized and fails. Because of the post,
 * the failure reaches the listener after startFetch has returned, not during the start call.
 */
package com.dranenor.speedtest.nativead.inmobi;

import android.util.Log;

import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.nativead.AbstractNativeAdRequest;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdListener.AdEvent;

public class InMobiNotInitializedRequest extends AbstractNativeAdRequest implements Runnable {

    private static final String TAG = InMobiNotInitializedRequest.class.getSimpleName();

    private final TaskExecutor scheduler;

    public InMobiNotInitializedRequest(TaskExecutor scheduler, NativeAdListener listener) {
        super(listener);
        this.scheduler = scheduler;
    }

    @Override
    protected void startFetch() {
        scheduler.post(this);
    }

    @Override
    public void run() {
        Log.i(TAG, "Ad fetch failed. InMobi not initialized");
        getLogger().trackEvent(AdEvent.InMobiNotInitialized);
        onAdFailed();
    }

}
