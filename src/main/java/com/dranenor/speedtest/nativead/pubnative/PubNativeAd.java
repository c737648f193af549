/*
 * Wraps one native ad so its content can become a renderer once, and reports its exposure after it
 * has stayed attached for a while. createHolder hands the pending data to a PubNativeAdView and
 * clears it, while the ad object is kept for later reporting. Attaching posts a delayed
 * ImpressionTask on the scheduler. If the ad is hidden first, that task no longer matches viewTask
 * and does nothing. A matching task marks the ad viewed, logs the view event and starts a
 * ViewRecorder, which turns the library task's outcome into a listener event.
 */
package com.dranenor.speedtest.nativead.pubnative;

import android.content.Context;

import com.dranenor.android.PackageUtils;
import com.dranenor.framework.TaskExecutor;
import com.dranenor.speedtest.nativead.BaseNativeAd;
import com.dranenor.speedtest.nativead.NativeAdListener;
import com.dranenor.speedtest.nativead.NativeAdRenderer;
import com.dranenor.speedtestcommon.logger.LogFormat;

import net.pubnative.library.model.response.Ad;
import net.pubnative.library.model.response.NativeAd;

public class PubNativeAd extends BaseNativeAd {

    /** Delay after attaching before the ad is counted as viewed. */
    private static final long VIEW_CHECK_DELAY_MS = 1000;

    private final Context context;
    private final TaskExecutor scheduler;
    private final NativeAd nativeAd;

    /**
     * Non-null only until createHolder consumes it, so a second createHolder call throws.
     */
    private PubNativeAdData pendingAd;

    private ImpressionTask viewTask;
    /**
     * Set by the first matching check; after that scheduleViewCheck posts nothing, so re-attaching
     * never reports a second view.
     */
    private boolean viewed = false;

    public PubNativeAd(Context context,
                       TaskExecutor scheduler,
                       NativeAdListener tracker,
                       PubNativeAdData ad) {
        super(tracker);
        this.context = context;
        this.scheduler = scheduler;
        pendingAd = ad;
        // Retain a separate copy for use after pending ad used up.
        nativeAd = ad.nativeAd;
    }

    @Override
    public NativeAdRenderer createHolder() {
        // Should only call once.
        if (pendingAd == null) {
            throw new IllegalStateException("Ad content missing");
        }

        // Cleanup and transfer pending
        PubNativeAdData ad = pendingAd;
        // Clearing before wrapping makes any later call hit the exception above.
        pendingAd = null;

        return wrapAd(ad);
    }

    protected PubNativeAdView wrapAd(PubNativeAdData data) {
        return new PubNativeAdView(data);
    }

    protected PubNativeAdData getPendingAd() {
        return pendingAd;
    }

    @Override
    public void onAttached() {
        super.onAttached();
        scheduleViewCheck();
    }

    @Override
    public void onHidden() {
        // Dropping the task reference makes a still-queued check a no-op in onViewCheck, so an ad
        // hidden first cancels the delayed view check.
        viewTask = null;
        super.onHidden();
    }

    private void scheduleViewCheck() {
        if (!viewed) {
            // Set one check task
            viewTask = createTask();
            scheduler.postDelayed(viewTask, VIEW_CHECK_DELAY_MS);
        }
    }

    @Override
    protected void notifyViewed() {
        // Marks the event when the ad's package is already installed.
        logger.trackEvent(NativeAdListener.AdEvent.AdViewed,
                isInstalled(context, nativeAd.j) ? "installed" : null);
    }

    protected void onViewCheck(ImpressionTask task) {
        // Compares identity, not equality, so a task from an earlier attach, or one queued before
        // onHidden cleared viewTask, is ignored.
        if (task != null && viewTask == task) {
            // One shot
            viewed = true;
            notifyViewed();
            // Record the view at PubNative
            createRecorder(context, logger, nativeAd).start();
        }
    }

    /**
     * Runs the library task a with itself as the result listener and turns its outcome into a
     * single tracker event; pending stops any second callback from producing another event.
     */
    protected static class ViewRecorder implements org.droidparts.concurrent.task.AsyncTaskResultListener<org.droidparts.net.http.HTTPResponse> {

        private final NativeAdListener tracker;
        private final net.pubnative.library.task.a task;
        private boolean pending = false;

        public ViewRecorder(Context context, NativeAdListener tracker, net.pubnative.library.model.response.Ad ad) {
            this.tracker = tracker;
            // The task is built in the constructor, so it already exists before start and
            // subclasses can supply a different one through createTask.
            task = createTask(context, this, ad);
        }

        public void start() {
            // Set before running, so a callback delivered during execute is still counted.
            pending = true;
            runTask(task);
        }

        protected net.pubnative.library.task.a createTask(Context context,
                org.droidparts.concurrent.task.AsyncTaskResultListener<org.droidparts.net.http.HTTPResponse> receiver, Ad ad) {
            return new net.pubnative.library.task.a(context, receiver, ad);
        }

        protected void runTask(net.pubnative.library.task.a task) {
            task.execute();
        }

        @Override
        public void onAsyncTaskSuccess(org.droidparts.net.http.HTTPResponse result) {
            if (pending) {
                pending = false;
                tracker.trackEvent(NativeAdListener.AdEvent.PubNativeViewRecorded);
            }
        }

        @Override
        public void onAsyncTaskFailure(Exception e) {
            if (pending) {
                pending = false;
                // The failure event carries LogFormat.describe of the exception as its detail.
                tracker.trackEvent(NativeAdListener.AdEvent.PubNativeViewRecordFail,
                        LogFormat.describe(e));
            }
        }
    }

    /**
     * Overridable factory hooks for the delayed check task and the view recorder.
     */
    protected ImpressionTask createTask() {
        return new ImpressionTask();
    }

    protected ViewRecorder createRecorder(Context context, NativeAdListener tracker, NativeAd ad) {
        return new ViewRecorder(context, tracker, ad);
    }

    /**
     * Checks whether the given package is installed.
     */
    protected boolean isInstalled(Context context, String packages) {
        return PackageUtils.isPackageInstalled(context, packages);
    }

    /**
     * Delayed check that marks the ad as viewed.
     */
    protected class ImpressionTask implements Runnable {

        @Override
        public void run() {
            onViewCheck(this);
        }
    }
}
